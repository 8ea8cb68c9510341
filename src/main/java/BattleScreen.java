/**
 * Runs a fight screen. update moves a phase-1 timeline through the intro, the fighters' quotes,
 * the round count-in, the clock, the knockout and the score tally, then switches to an ending
 * screen (phase 2) or a continue countdown (phase 3); render draws what the current phase and
 * timers select. In mode 1 the player meets a shuffled list of AI opponents one stage at a time.
 * In mode 2 this side runs the fight, applies key messages from the other device to the opponent
 * and broadcasts a state snapshot each update. In mode 3 local keys are sent out, and received
 * snapshots overwrite both fighters. Fighters reach back through their stage field to scroll the
 * shared track offset, start the flash cooldown and report effects, rounds and sounds, while keys
 * and messages change the same timers that update checks.
 */
public final class BattleScreen implements Screen, DataListener {
   /**
    * The position of a name is the character index used everywhere: in order, in
    * model.opponentIndex, in icon offsets and in the tauntRival/winRival comparisons.
    */
   public static final String[] characterNames = new String[]{"yamazaki", "berg", "mary", "reimi", "kinhom"};
   /**
    * Runs parallel to characterNames; each entry is the image id painted as that character's
    * portrait.
    */
   public static final byte[] characterIcons = new byte[]{16, 12, 10, 20, 18};
   private GameEngine engine;
   private MenuModel model;
   /**
    * Position in order of the current mode-1 stage; it starts at 0 and only advanceStage raises
    * it.
    */
   private byte opponentIndex;
   /**
    * Built only in mode 1; it holds one slot for each character other than the player's.
    */
   private byte[] order;
   /**
    * 1 is the fight screen, 2 the ending after the last stage and 3 the continue countdown; enter
    * and restartStage set it back to 1.
    */
   private byte phase;
   private Fighter player;
   private Fighter opponent;
   /**
    * leftPlayer and rightPlayer are chosen by pickSide from facing; the HUD, quotes and win checks
    * use these rather than player and opponent.
    */
   private Fighter leftPlayer;
   private Fighter rightPlayer;
   /**
    * Horizontal offsets into the icon strip, each one character index times -9.
    */
   private int leftIconOffset;
   private int rightIconOffset;
   private boolean showShadows;
   /**
    * Counts 0..75 during the intro; the extra step to 76 marks that the quotes have been loaded,
    * so that branch runs once.
    */
   private byte introTimer;
   /**
    * Counts the round count-in up to 75; at 75 the fight is live, which gates key routing and
    * isIntroDone.
    */
   private byte fightTimer;
   /**
    * Counts 0..75 after a knockout; the round's score is added when it reaches 75.
    */
   private byte koTimer;
   /**
    * Round clock in seconds, starting at 99; tickCounter makes one second 26 updates.
    */
   private byte timeLeft;
   private byte tickCounter;
   private byte roundCount;
   /**
    * Bonus sums for the current stage, shown on the tally box and cleared in loadStage.
    */
   private short timeBonus;
   private short lifeBonus;
   /**
    * displayScore climbs toward totalScore by one per update during the tally; restartStage rolls
    * totalScore back to it.
    */
   private int totalScore;
   private int displayScore;
   /**
    * True while the stage-clear tally is shown; a second confirm key clears it, which lets update
    * leave the stage.
    */
   private boolean canScore;
   /**
    * 2 shows the right fighter's quote, 1 the left fighter's, and -1 means both are done; it
    * starts at 0.
    */
   private byte quoteSide;
   /**
    * Index of the first wrapped line on screen; quotes page by 5 lines.
    */
   private byte pageOffset;
   private String[] textLines;
   /**
    * Set to 40 for the left fighter's quote so the text clears the portrait drawn at the left
    * edge.
    */
   private byte textIndent;
   private boolean paused;
   private byte menuCursor;
   private String[] menuItems;
   /**
    * Continue countdown from 9 to 0, one step per 26 updates.
    */
   private byte continueTimer;
   /**
    * While nonzero, update freezes the fight and render flashes white on every other call.
    */
   private byte cooldown;
   private boolean flashToggle;
   /**
    * X of the 182-pixel-wide background, kept within -54..0; -27 centres it, since 182 - 128 = 54.
    */
   private int trackOffset;
   /**
    * syncSent stops a second command 13 in the same round; syncCount counts command 13 messages
    * received; nextRound clears both.
    */
   private boolean syncSent;
   private byte syncCount;
   /**
    * Set by a disconnect message; the next key press leaves the screen.
    */
   private boolean disconnected;

   /**
    * Takes the fighter from the model, builds the opponent for the mode, links the two as each
    * other's opponent and picks the HUD sides before the first update.
    */
   public BattleScreen(GameEngine engine, MenuModel model) {
      this.textLines = new String[0];
      this.engine = engine;
      this.model = model;
      // Held true while this screen runs; every path that leaves the screen sets it false first.
      model.waiting = true;
      this.player = model.fighter;
      this.player.stage = this;
      // Mode 3 places the local fighter on the opposite side from modes 1 and 2, matching the
      // opponent created with -1 below.
      if(this.model.mode != 3) {
         this.player.resetPosition((byte)-1);
      } else {
         this.player.resetPosition((byte)1);
      }

      byte slot;
      byte taken;
      int nameIndex;
      if(this.model.mode == 1) {
         // pick a random order of distinct opponents, skipping the player's own character
         this.order = new byte[characterNames.length - 1];
         nameIndex = this.indexOfName(this.player.name);

         // The retry loop only ends when a slot holds an index that is neither the player's nor
         // already used, so with 5 names and 4 slots each other character appears exactly once.
         for(slot = 0; slot < this.order.length; ++slot) {
            do {
               this.order[slot] = (byte)GameEngine.randomUpTo(characterNames.length);
               taken = 0;
               if(this.order[slot] == nameIndex) {
                  taken = 1;
               } else {
                  for(byte prev = 0; prev < slot; ++prev) {
                     if(this.order[slot] == this.order[prev]) {
                        taken = 1;
                        break;
                     }
                  }
               }
            } while(taken != 0);
         }

         // The first stage uses order[0], because opponentIndex is still 0 here.
         this.opponent = Fighter.createByName(characterNames[this.order[this.opponentIndex]], (byte)1);
         this.opponent.setAi(true, 0);
      } else if(this.model.mode == 2) {
         this.opponent = Fighter.createByName(characterNames[this.model.opponentIndex], (byte)1);
      } else if(this.model.mode == 3) {
         this.opponent = Fighter.createByName(characterNames[this.model.opponentIndex], (byte)-1);
      }

      this.opponent.stage = this;
      this.showShadows = true;
      this.player.opponent = this.opponent;
      this.opponent.opponent = this.player;
      // Each round starts with 99 seconds, reset again in nextRound and loadStage.
      this.timeLeft = 99;
      this.menuItems = new String[]{"resume game", "settings", "back to title"};
      this.canScore = true;
      // Sides are chosen by facing, so the HUD layout does not depend on which fighter is local.
      this.leftPlayer = this.pickSide((byte)-1);
      this.rightPlayer = this.pickSide((byte)1);
      nameIndex = this.indexOfName(this.leftPlayer.name);
      // Icons sit in 9-pixel cells of one strip. Index 2 gives offset -18, drawn through a 9 by 9
      // window in render.
      this.leftIconOffset = nameIndex * -9;
      nameIndex = this.indexOfName(this.rightPlayer.name);
      this.rightIconOffset = nameIndex * -9;
      // Starts the background centred.
      this.trackOffset = -27;
   }

   /**
    * A linear search; a name that is not in the table gives 0, the same index as the first entry.
    */
   private final int indexOfName(String name) {
      int found = 0;

      for(int i = 0; i < characterNames.length; ++i) {
         if(name.equals(characterNames[i])) {
            found = i;
            break;
         }
      }

      return found;
   }

   /**
    * Network modes route incoming messages to onMessage; in mode 3 both fighters are flagged
    * paused, and their state then comes from command 6 snapshots.
    */
   public final void enter() {
      if(this.model.mode != 1) {
         BluetoothManager.getInstance().setListener(this);
         if(this.model.mode == 3) {
            this.player.paused = true;
            this.opponent.paused = true;
         }
      }

      this.paused = false;
      this.phase = 1;
      this.totalScore = 0;
      // Stops any music left from the previous screen; the fight itself starts no looping track
      // here.
      SoundManager.stopAll();
   }

   /**
    * Releases images that render loaded for this screen.
    */
   public final void exit() {
      this.engine.getGraphics().clearImages();
   }

   /**
    * One game tick. In phase 1 each nested branch is a stage of the timeline (cooldown, intro,
    * quotes, count-in, fight, knockout, tally, then leaving), and only the first unfinished stage
    * runs. Phase 3 runs the continue countdown.
    */
   public final void update() {
      if(!this.paused && this.phase == 1) {
         // The early return also skips the fighters' updates and the mode-2 snapshot, so both
         // devices freeze for the 16 cooldown ticks.
         if(this.cooldown != 0) {
            --this.cooldown;
            return;
         }

         this.player.update();
         this.opponent.update();
         if(this.introTimer < 75) {
            ++this.introTimer;
         } else if(this.introTimer == 75) {
            this.quoteSide = 2;
            this.textLines = MenuModel.font.wrapText(this.getQuote(this.rightPlayer).toCharArray(), 83);
            this.pageOffset = 0;
            this.engine.getGraphics().clearImages();
            ++this.introTimer;
         } else {
            // Everything after the intro waits until keyPressed has paged through both quotes and
            // set quoteSide to -1.
            if(this.quoteSide != -1) {
               return;
            }

            if(this.fightTimer < 75) {
               // Network modes hold the count-in at 74 until onMessage receives the second command
               // 13 and jumps it to 75; mode 1 runs straight on to 75.
               if(this.model.mode == 1 || this.fightTimer < 74) {
                  ++this.fightTimer;
               }

               // Images are cleared when the count-in starts and when it ends, as the overlays
               // change.
               if(this.fightTimer == 1 || this.fightTimer == 75) {
                  this.engine.getGraphics().clearImages();
               }

               if(this.fightTimer == 74 && this.model.mode != 1 && !this.syncSent) {
                  BluetoothManager.getInstance().broadcast((byte)4, new byte[]{13});
                  this.syncSent = true;
               }
            } else if(this.player.state != Fighter.STATE_KNOCKED_OUT && this.opponent.state != Fighter.STATE_KNOCKED_OUT) {
               if(this.model.mode != 3) {
                  // The timeout is checked before the decrement, so the update after timeLeft
                  // reaches 0 decides the round; equal health goes to the player.
                  if(this.timeLeft <= 0) {
                     if(this.player.health >= this.opponent.health) {
                        this.player.winRound();
                        this.opponent.startState(Fighter.STATE_KNOCKED_OUT, 0);
                     } else {
                        this.opponent.winRound();
                        this.player.startState(Fighter.STATE_KNOCKED_OUT, 0);
                     }
                  }

                  // The counter runs 0..25 before each decrement, so one second lasts 26 updates.
                  if(this.tickCounter >= 25) {
                     this.tickCounter = 0;
                     --this.timeLeft;
                  } else {
                     ++this.tickCounter;
                  }
               }
            } else if(this.koTimer < 75) {
               // The sound plays once, on the first knockout tick, and is chosen by whether the
               // local player won.
               if(this.koTimer == 0) {
                  if(this.player.state == Fighter.STATE_VICTORY) {
                     SoundManager.play(7, false);
                  } else {
                     SoundManager.play(3, false);
                  }
               }

               ++this.koTimer;
               // Happens at the end of each round the player wins. For example, with 60 health and
               // 40 seconds left it adds 100 to the score, 40 to the time bonus and 60 to the life
               // bonus.
               if(this.koTimer == 75 && this.player.state == Fighter.STATE_VICTORY) {
                  this.totalScore += this.player.health + this.timeLeft;
                  this.timeBonus += this.timeLeft;
                  this.lifeBonus += this.player.health;
               }
            } else if(this.player.roundsWon == 2 && this.displayScore < this.totalScore && this.canScore && this.model.mode == 1) {
               ++this.displayScore;
            } else if(this.opponent.roundsWon == 2 && this.model.mode == 1) {
               this.engine.getGraphics().clearImages();
               this.showShadows = false;
               this.player.placeAt(64 - (this.player.getFrameWidth() >> 1), 82 - this.player.getFrameHeight());
               this.continueTimer = 9;
               this.tickCounter = 0;
               this.phase = 3;
               SoundManager.play(1, true);
            } else if(this.model.mode != 3 && !this.nextRound() && (!this.canScore || this.model.mode == 2) && !this.advanceStage() && this.model.mode == 1) {
               this.engine.getGraphics().clearImages();
               // The high score record is written only when the run ends, here or when the
               // continue countdown runs out.
               RecordUtil.setRecord("HighScore", 1, RecordUtil.intToBytes(this.totalScore));
               this.showShadows = false;
               // Centres the player with feet at y 87 (112 - 25) for the ending screen.
               this.player.placeAt(64 - (this.player.getFrameWidth() >> 1), 112 - this.player.getFrameHeight() - 25);
               this.phase = 2;
               SoundManager.play(0, true);
            }
         }

         // Mode 2 broadcasts the full state on every unfrozen fight-phase update, including during
         // the intro and count-in.
         if(this.model.mode == 2) {
            this.sendSnapshot();
         }
      } else if(this.phase == 3) {
         // Counts 9 down to 0, one step every 26 updates. A confirm key in keyPressed restarts the
         // stage before it runs out; at 0 the score is saved and the screen leaves to state 2.
         if(this.continueTimer != 0) {
            if(this.tickCounter >= 25 && this.continueTimer != 0) {
               this.tickCounter = 0;
               --this.continueTimer;
            } else {
               ++this.tickCounter;
            }
         } else {
            RecordUtil.setRecord("HighScore", 1, RecordUtil.intToBytes(this.totalScore));
            this.model.waiting = false;
            this.engine.changeState((byte)2);
         }
      }
   }

   /**
    * Always clears images. It returns true and resets the round-level counters only while both
    * fighters have fewer than two round wins. Mode 2 tells the other side with command 5, which
    * mode 3 answers by calling this method.
    */
   private final boolean nextRound() {
      this.engine.getGraphics().clearImages();
      if(this.player.roundsWon < 2 && this.opponent.roundsWon < 2) {
         this.trackOffset = -27;
         this.leftPlayer.reset((byte)-1, false);
         this.rightPlayer.reset((byte)1, false);
         ++this.roundCount;
         this.fightTimer = 0;
         this.koTimer = 0;
         this.timeLeft = 99;
         this.tickCounter = 0;
         this.syncSent = false;
         this.syncCount = 0;
         if(this.model.mode == 2) {
            BluetoothManager.getInstance().broadcast((byte)4, new byte[]{5});
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * In mode 1 it loads the next opponent in order and returns false after the last one. In the
    * network modes it records the match result from leftPlayer's state, sends command 3 with tag 2
    * for a win and 3 for a loss, leaves to state 6 and returns false.
    */
   private final boolean advanceStage() {
      if(this.model.mode == 1) {
         this.engine.getGraphics().clearImages();
         if(this.opponentIndex != this.order.length - 1) {
            this.loadStage(++this.opponentIndex);
            return true;
         } else {
            return false;
         }
      } else {
         this.model.waiting = false;
         this.engine.changeState((byte)6);
         if(this.leftPlayer.state == Fighter.STATE_VICTORY) {
            ++this.model.wins;
            BluetoothManager.getInstance().broadcast((byte)4, new byte[]{3, 2});
            return false;
         } else {
            ++this.model.losses;
            BluetoothManager.getInstance().broadcast((byte)4, new byte[]{3, 3});
            return false;
         }
      }
   }

   /**
    * Resets everything kept per stage but not totalScore. rightPlayer is picked again because the
    * old reference would still point at the replaced opponent object.
    */
   private final void loadStage(int index) {
      this.showShadows = true;
      this.player.reset((byte)-1, true);
      this.opponent = Fighter.createByName(characterNames[this.order[index]], (byte)1);
      this.opponent.stage = this;
      if(this.model.mode == 1) {
         this.opponent.setAi(true, 0);
      }

      this.player.opponent = this.opponent;
      this.opponent.opponent = this.player;
      this.introTimer = 0;
      this.fightTimer = 0;
      this.koTimer = 0;
      this.timeLeft = 99;
      this.tickCounter = 0;
      this.roundCount = 0;
      this.canScore = true;
      this.timeBonus = 0;
      this.lifeBonus = 0;
      this.textIndent = 0;
      this.rightPlayer = this.pickSide((byte)1);
      this.rightIconOffset = this.indexOfName(this.rightPlayer.name) * -9;
      this.trackOffset = -27;
   }

   /**
    * Rolls the score back to what the tally last displayed, which removes points earned in the
    * lost stage. For example, 300 shown after the last clear plus 50 from a round won before
    * losing restarts at 300. It then replays the same opponent.
    */
   private final void restartStage() {
      this.engine.getGraphics().clearImages();
      this.totalScore = this.displayScore;
      this.loadStage(this.opponentIndex);
      this.phase = 1;
      this.textIndent = 0;
      SoundManager.stopAll();
   }

   /**
    * Releases count only once the fight is live; mode 3 sends them as command 12 with the key code
    * cut to one byte.
    */
   public final void keyReleased(int keyCode) {
      if(this.fightTimer >= 75) {
         if(this.model.mode != 3) {
            this.player.onKeyReleased(keyCode);
         } else {
            BluetoothManager.getInstance().broadcast((byte)4, new byte[]{12, (byte)keyCode});
         }

      }
   }

   /**
    * Keys act on the first matching case: the disconnect notice, then the phase 1 pause menu,
    * intro skip, quote paging, tally skip or fighter input, then phase 2 exit and phase 3 restart.
    */
   public final void keyPressed(int keyCode) {
      if(this.disconnected) {
         this.disconnected = false;
         // Leaving after a disconnect also clears the session's win and loss counts.
         this.model.wins = 0;
         this.model.losses = 0;
         this.engine.changeState((byte)2);
      } else if(this.phase == 1) {
         if(this.cooldown != 0) {
            return;
         }

         // Outside mode 1 these keys match a branch that does nothing, so -1 while not paused and
         // -4 never reach the fighter in the network modes.
         if(keyCode == -1 && !this.paused) {
            if(this.model.mode == 1) {
               this.paused = true;
               this.engine.changeState((byte)2);
               return;
            }
         } else if(keyCode == -4) {
            if(this.model.mode == 1) {
               this.paused = true;
               return;
            }
         } else if(this.paused) {
            // While paused, -59/50 move the cursor up, -60/56 move it down and -1/-26/53 select;
            // other keys do nothing.
            if(keyCode != -59 && keyCode != 50) {
               if(keyCode != -60 && keyCode != 56) {
                  if(keyCode == -1 || keyCode == -26 || keyCode == 53) {
                     // The menu entries are compared by reference; this matches because the arrays
                     // hold the same string literals, which Java interns, so entries built at run
                     // time would never match.
                     if(this.menuItems[this.menuCursor] == "resume game") {
                        this.paused = false;
                        return;
                     }

                     if(this.menuItems[this.menuCursor] == "settings") {
                        // Opening the settings puts the cursor on the current music setting:
                        // "sound on" if music is enabled.
                        if(SoundManager.isMusicEnabled()) {
                           this.menuCursor = 0;
                        } else {
                           this.menuCursor = 1;
                        }

                        this.menuItems = new String[]{"sound on", "sound off"};
                        return;
                     }

                     if(this.menuItems[this.menuCursor] == "back to title") {
                        this.engine.changeState((byte)2);
                        return;
                     }

                     if(this.menuItems[this.menuCursor] == "sound on" || this.menuItems[this.menuCursor] == "sound off") {
                        if(this.menuItems[this.menuCursor] == "sound on") {
                           SoundManager.setMusicEnabled(true);
                        } else {
                           SoundManager.setMusicEnabled(false);
                        }

                        // After a sound choice the main pause menu comes back with the cursor on
                        // "settings".
                        this.menuCursor = 1;
                        this.menuItems = new String[]{"resume game", "settings", "back to title"};
                        return;
                     }
                  }
               } else {
                  if(this.menuCursor == this.menuItems.length - 1) {
                     return;
                  }

                  ++this.menuCursor;
                  return;
               }
            } else {
               if(this.menuCursor == 0) {
                  return;
               }

               --this.menuCursor;
               return;
            }
         } else {
            // A confirm key during the intro skips straight to the quotes.
            if((keyCode == -26 || keyCode == 53) && this.introTimer < 75) {
               this.introTimer = 75;
               return;
            }

            if((keyCode == -26 || keyCode == 53 || keyCode == -60) && this.quoteSide != -1 && this.introTimer >= 75) {
               // It advances a page while lines remain past the current five. For example, with 7
               // lines: 0 + 4 < 6 moves to 5, then 9 < 6 fails, so the right quote gives way to
               // the left one, and the left one ends the quotes.
               if(this.pageOffset + 5 - 1 < this.textLines.length - 1) {
                  this.pageOffset += 5;
                  return;
               }

               if(this.quoteSide != 1) {
                  this.quoteSide = 1;
                  this.textLines = MenuModel.font.wrapText(this.getQuote(this.leftPlayer).toCharArray(), 83);
                  this.pageOffset = 0;
                  this.textIndent = 40;
                  return;
               }

               this.engine.getGraphics().clearImages();
               this.quoteSide = -1;
               return;
            }

            // Once the fight is over or not yet live, keys only serve the stage-clear tally. The
            // first confirm shows the full score at once, and the second clears canScore so update
            // can move to the next stage.
            if(this.fightTimer != 75 || this.player.state == Fighter.STATE_VICTORY || this.player.state == Fighter.STATE_KNOCKED_OUT) {
               if(this.player.roundsWon != 2 || !this.canScore || keyCode != -26 && keyCode != 53) {
                  return;
               }

               if(this.displayScore < this.totalScore) {
                  this.displayScore = this.totalScore;
                  return;
               }

               this.canScore = false;
               return;
            }

            if(this.model.mode != 3) {
               this.player.onKeyPressed(keyCode);
               return;
            }

            // In mode 3 presses go out as command 11, and the local fighter's reactions come back
            // in snapshots.
            BluetoothManager.getInstance().broadcast((byte)4, new byte[]{11, (byte)keyCode});
         }
      } else if(this.phase == 2) {
         // The ending screen leaves on a confirm key; the high score was saved when the ending
         // started.
         if(keyCode == -26 || keyCode == 53) {
            this.model.waiting = false;
            this.engine.changeState((byte)2);
            return;
         }
      } else if(this.phase == 3 && (keyCode == -26 || keyCode == -1 || keyCode == 53)) {
         this.restartStage();
      }
   }

   /**
    * Gives tauntQuote when tauntRival matches the opponent's character index, winQuote when
    * winRival does, and introQuote otherwise.
    */
   private final String getQuote(Fighter fighter) {
      // The taunt is checked first, so it wins when both rival fields hold the opponent's index.
      if(fighter.tauntRival == this.indexOfName(fighter.opponent.name)) {
         return fighter.tauntQuote;
      } else {
         return fighter.winRival == this.indexOfName(fighter.opponent.name)?fighter.winQuote:fighter.introQuote;
      }
   }

   /**
    * In network modes this becomes true only after the count-in sync completes.
    */
   public final boolean isIntroDone() {
      return this.fightTimer >= 75;
   }

   /**
    * Freezes the fight for 16 updates; mode 2 sends command 7 so that mode 3 runs the same freeze.
    */
   public final void startCooldown() {
      this.cooldown = 16;
      if(this.model.mode == 2) {
         BluetoothManager.getInstance().broadcast((byte)4, new byte[]{7});
      }

   }

   /**
    * Draws one frame for the current phase: in phase 1 the background, HUD, fighters and the
    * overlay for the current timeline stage, then the pause menu and the disconnect box above
    * them; phases 2 and 3 draw full-screen scenes.
    */
   public final void render(Painter painter) {
      if(this.phase == 1) {
         if(this.cooldown != 0) {
            // During a cooldown calls alternate between a white screen and a normal frame, which
            // makes the flash.
            if(!this.flashToggle) {
               painter.setColorRgb(255, 255, 255);
               painter.fillRect(0, 0, 128, 128);
               this.flashToggle = true;
               return;
            }

            this.flashToggle = false;
         }

         // An attack kind of 4 on either fighter replaces the track with a plain red background,
         // and the shadows below are skipped for it.
         if(this.player.getAttackKind() != 4 && this.opponent.getAttackKind() != 4) {
            this.paintTrack(painter);
         } else {
            this.paintSuperBackground(painter);
         }

         painter.setColorRgb(0, 0, 0);
         painter.drawRect(3, 12, 55, 6);
         painter.drawRect(69, 12, 55, 6);
         painter.setColorRgb(255, 204, 0);
         painter.fillRect(4, 13, 54, 4);
         painter.fillRect(70, 13, 54, 4);
         painter.setColorRgb(255, 255, 255);
         // The white part covers lost health at the inner end of each bar. For example, 75 health
         // gives 54 - 40 = 14 white pixels, from x 44 to 58 on the left bar.
         int i = 54 - 54 * this.leftPlayer.health / 100;
         painter.fillRect(58 - i, 13, i, 4);
         painter.fillRect(70, 13, 54 - 54 * this.rightPlayer.health / 100, 4);
         MenuModel.font.drawString(painter, 12, 4, this.leftPlayer.name);
         MenuModel.font.drawAligned(painter, 116, 4, this.rightPlayer.name, (byte)2);
         painter.setColorRgb(0, 0, 0);
         painter.drawRect(1, 118, 55, 6);
         painter.drawRect(71, 118, 55, 6);
         painter.setColorRgb(107, 194, 255);
         painter.fillRect(2, 119, 54, 4);
         painter.fillRect(72, 119, 54, 4);
         painter.setColorRgb(255, 255, 255);
         // i is the filled width: 45 energy fills 27 of 54 pixels, and the rest is painted white.
         if(this.leftPlayer.energy < 90) {
            i = 54 * this.leftPlayer.energy / 90;
         } else {
            i = 0;
         }

         // a full gauge blinks
         if(this.leftPlayer.energy < 90 || this.leftPlayer.energy == 90 && System.currentTimeMillis() % 200L < 100L) {
            painter.fillRect(i + 2, 119, 54 - i, 4);
         }

         if(this.rightPlayer.energy < 90) {
            i = 54 * this.rightPlayer.energy / 90;
         } else {
            i = 0;
         }

         if(this.rightPlayer.energy < 90 || this.rightPlayer.energy == 90 && System.currentTimeMillis() % 200L < 100L) {
            painter.fillRect(72, 119, 54 - i, 4);
         }

         byte n;
         // Round markers are spaced 16 pixels apart, from the left edge for the left fighter and
         // from the right edge for the right fighter.
         for(n = 0; n < this.leftPlayer.roundsWon; ++n) {
            painter.drawImage(38, 2 + n * 16, 21);
         }

         for(n = 0; n < this.rightPlayer.roundsWon; ++n) {
            painter.drawImage(38, 126 - (n + 1) * 16, 21);
         }

         if(this.showShadows && this.player.getAttackKind() != 4 && this.opponent.getAttackKind() != 4) {
            painter.setColorRgb(164, 164, 164);
            painter.fillArc(this.player.getDrawX(), 99, this.player.getFrameWidth(), 6, 0, 360);
            painter.fillArc(this.opponent.getDrawX(), 99, this.opponent.getFrameWidth(), 6, 0, 360);
         }

         this.player.draw(painter);
         this.opponent.draw(painter);
         painter.drawImageOffset(25, 0, 109, 20, 8, 0, 0);
         // The gauge label picks a 10-pixel cell by energy band: below 30, below 60, below 90, or
         // full.
         if(this.leftPlayer.energy < 30) {
            painter.drawImageOffset(25, 20, 109, 10, 8, -20, 0);
         } else if(this.leftPlayer.energy < 60) {
            painter.drawImageOffset(25, 20, 109, 10, 8, -30, 0);
         } else if(this.leftPlayer.energy < 90) {
            painter.drawImageOffset(25, 20, 109, 10, 8, -40, 0);
         } else {
            painter.drawImageOffset(25, 20, 109, 10, 8, -50, 0);
         }

         painter.drawImageOffset(25, 97, 109, 20, 8, 0, 0);
         if(this.rightPlayer.energy < 30) {
            painter.drawImageOffset(25, 117, 109, 10, 8, -20, 0);
         } else if(this.rightPlayer.energy < 60) {
            painter.drawImageOffset(25, 117, 109, 10, 8, -30, 0);
         } else if(this.rightPlayer.energy < 90) {
            painter.drawImageOffset(25, 117, 109, 10, 8, -40, 0);
         } else {
            painter.drawImageOffset(25, 117, 109, 10, 8, -50, 0);
         }

         painter.drawImageOffset(23, 2, 2, 9, 9, this.leftIconOffset, 0);
         painter.drawTiled(23, 117, 2, 9, 9, this.rightIconOffset, 0, 0);
         // The clock uses one 10-pixel digit cell per digit: 47 shifts the tens digit by -40 and
         // the ones digit by -70.
         painter.drawImageOffset(37, 54, 20, 10, 8, this.timeLeft / 10 * -10, 0);
         painter.drawImageOffset(37, 64, 20, 10, 8, this.timeLeft % 10 * -10, 0);
         // The full-screen clip is restored before the overlays below.
         painter.setClip(0, 0, 128, 128);
         // The overlays are exclusive and follow the update timeline: intro portraits, then the
         // quote box, the count-in, the knockout banner and the stage-clear tally.
         if(this.introTimer < 75) {
            painter.drawImageCentered(21, 0, 30, 0);
            painter.drawImageCentered(characterIcons[this.indexOfName(this.leftPlayer.name)], 0, 60 - painter.getImageHeight(characterIcons[this.indexOfName(this.leftPlayer.name)]), 0);
            painter.drawImage(21, 45, 70);
            painter.drawImage(characterIcons[this.indexOfName(this.rightPlayer.name)], 128 - painter.getImageWidth(characterIcons[this.indexOfName(this.rightPlayer.name)]), 100 - painter.getImageHeight(characterIcons[this.indexOfName(this.rightPlayer.name)]));
            painter.drawImage(32, 49, 56);
         } else if(this.quoteSide != -1) {
            painter.setColorRgb(155, 155, 155);
            painter.drawRect(0, 30, 127, 55);
            painter.setColorRgb(255, 255, 255);
            painter.fillRect(1, 31, 126, 54);
            if(this.quoteSide == 2) {
               painter.drawImage(characterIcons[this.indexOfName(this.rightPlayer.name)], 128 - painter.getImageWidth(characterIcons[this.indexOfName(this.rightPlayer.name)]) - 1, 31);
            } else if(this.quoteSide == 1) {
               painter.drawImageCentered(characterIcons[this.indexOfName(this.leftPlayer.name)], 1, 31, 0);
            }

            // The page-down arrow uses the same more-lines check as keyPressed.
            if(this.pageOffset + 5 - 1 < this.textLines.length - 1) {
               painter.drawImageCentered(41, 61, 80, 1);
            }

            i = this.pageOffset;

            // Draws at most 5 lines from pageOffset on, 9 pixels apart.
            for(byte shown = 0; i < this.textLines.length && shown < 5; ++shown) {
               MenuModel.font.drawString(painter, 5 + this.textIndent, 35 + 9 * (i - this.pageOffset), this.textLines[i]);
               ++i;
            }
         } else if(this.fightTimer < 75) {
            // The count-in shows the round number for 25 ticks, then two other images for 25 ticks
            // each; roundCount selects a 19-pixel digit cell, starting at 0.
            if(this.fightTimer < 25) {
               painter.drawImage(34, 27, 52);
               painter.drawImageOffset(33, 83, 52, 19, 24, this.roundCount * -19, 0);
               painter.setClip(0, 0, 128, 128);
            } else if(this.fightTimer < 50) {
               painter.drawImage(31, 32, 51);
            } else if(this.fightTimer < 75) {
               painter.drawImage(30, 32, 48);
            }
         } else if((this.player.state == Fighter.STATE_KNOCKED_OUT || this.opponent.state == Fighter.STATE_KNOCKED_OUT) && this.koTimer < 75) {
            // The banner follows the local player's result; in network modes it also shows on the
            // other device.
            if(this.player.state == Fighter.STATE_VICTORY) {
               painter.drawImage(36, 27, 48);
            } else if(this.player.state == Fighter.STATE_KNOCKED_OUT) {
               painter.drawImage(35, 24, 49);
            }
         } else if(this.player.roundsWon == 2 && this.canScore && this.model.mode == 1) {
            painter.setColorRgb(155, 155, 155);
            painter.drawRect(5, 47, 118, 42);
            painter.setColorRgb(255, 255, 255);
            painter.fillRect(6, 48, 117, 41);
            MenuModel.font.drawString(painter, 16, 52, "life left");
            MenuModel.font.drawString(painter, 85, 52, "" + this.lifeBonus);
            MenuModel.font.drawString(painter, 16, 62, "time left");
            MenuModel.font.drawString(painter, 85, 62, "" + this.timeBonus);
            painter.setColorRgb(0, 0, 0);
            painter.drawLine(10, 72, 116, 72);
            MenuModel.font.drawString(painter, 16, 77, "score");
            MenuModel.font.drawString(painter, 85, 77, "" + this.displayScore);
         }

         // The pause menu shows only the current entry, with an up arrow when entries lie above it
         // and a down arrow when entries lie below.
         if(this.paused) {
            MenuModel.font.drawAligned(painter, 64, 64, "pause", (byte)1);
            painter.setColorRgb(0, 0, 0);
            painter.fillRect(0, 96, 128, 32);
            MenuModel.font.drawAligned(painter, 64, 109, this.menuItems[this.menuCursor], (byte)1);
            MenuModel.font.drawString(painter, 3, 118, "select");
            if(this.menuCursor != 0) {
               painter.drawImage(41, 60, 100);
            }

            if(this.menuCursor != this.menuItems.length - 1) {
               painter.drawTiled(41, 60, 119, 7, 4, 0, 0, 1);
               painter.setClip(0, 0, 128, 128);
            }
         }

         if(this.disconnected) {
            painter.setColorRgb(155, 155, 155);
            painter.drawRect(0, 30, 127, 55);
            painter.setColorRgb(255, 255, 255);
            painter.fillRect(1, 31, 126, 54);
            painter.setColorRgb(0, 0, 0);

            // Shows the disconnect notice that onMessage wrapped into model.items.
            for(n = 0; n < this.model.items.length; ++n) {
               MenuModel.font.drawString(painter, 5, 35 + n * 9, this.model.items[n]);
            }
         }
      } else {
         // The ending screen picks a new random cell from 6 on every call, so the border tiles
         // change each frame.
         if(this.phase == 2) {
            painter.setColorRgb(254, 187, 32);
            painter.fillRect(0, 0, 128, 38);
            painter.drawImage(42, 19, 5);
            painter.drawImageCentered(42, 64, 5, 0);
            painter.fillRect(0, 102, 128, 25);
            painter.setColorRgb(155, 155, 155);
            painter.fillRect(0, 38, 128, 64);
            painter.drawImage(7, -27, 54);
            painter.drawImageCentered(7, 64, 54, 0);
            painter.drawImage(8, 32, 81);
            this.player.draw(painter);
            MenuModel.font.drawString(painter, 22, 118, "score");
            MenuModel.font.drawString(painter, 74, 118, "" + this.totalScore);

            for(int column = 0; column < 7; ++column) {
               painter.drawImageOffset(44, 11 + column * 15, -3, 15, 15, GameEngine.randomUpTo(100) % 6 * -15, 0);
               painter.drawImageOffset(44, 11 + column * 15, 25, 15, 15, GameEngine.randomUpTo(100) % 6 * -15, 0);
            }

            painter.drawImageOffset(44, 11, 12, 15, 15, GameEngine.randomUpTo(100) % 6 * -15, 0);
            painter.drawImageOffset(44, 101, 12, 15, 15, GameEngine.randomUpTo(100) % 6 * -15, 0);
            return;
         }

         if(this.phase == 3) {
            painter.setColorRgb(0, 0, 0);
            painter.fillRect(0, 0, 128, 128);
            painter.drawImage(43, 26, 10);
            painter.setColorRgb(155, 155, 155);
            painter.fillArc(34, 66, 60, 22, 0, 360);
            MenuModel.font.drawString(painter, 13, 102, "continue");
            // The digit cell is chosen from the remaining continue count, 10 pixels per digit.
            painter.drawImageOffset(37, 85, 102, 10, 8, this.continueTimer * -10, 0);
            MenuModel.font.drawString(painter, 32, 118, "score");
            MenuModel.font.drawString(painter, 74, 118, "" + this.totalScore);
            this.player.draw(painter);
            return;
         }
      }

   }

   /**
    * Returns the player if it faces the given way, and otherwise the opponent.
    */
   private final Fighter pickSide(byte facing) {
      return this.player.getFacing() == facing?this.player:this.opponent;
   }

   /**
    * It scrolls only when the background has room in the direction of delta and the other fighter
    * is not already against that screen edge. The offset is clamped to -54..0; for example, -5
    * with delta 8 gives 0. The other fighter is then shifted by delta to keep its place on the
    * track.
    */
   public final void scrollTrack(int delta, Fighter mover) {
      Fighter other;
      if(mover == this.player) {
         other = this.opponent;
      } else {
         other = this.player;
      }

      if((delta <= 0 || this.trackOffset >= 0 || other.getDrawX() + other.getFrameWidth() >= 128) && (delta >= 0 || this.trackOffset + 182 <= 128 || other.getDrawX() < 0)) {
         return;
      }

      if(this.trackOffset + delta > 0) {
         this.trackOffset = 0;
      } else if(this.trackOffset + 182 + delta < 128) {
         this.trackOffset = -54;
      } else {
         this.trackOffset += delta;
      }

      other.move(delta, 0);
   }

   /**
    * Fills the 182-pixel track from trackOffset: 11 columns of 18-pixel tiles in 5 rows, two
    * 9-pixel pillar strips at +36 and +140, then the foreground pieces. All of it moves together
    * when scrollTrack changes the offset.
    */
   private final void paintTrack(Painter painter) {
      byte row;
      painter.setColorRgb(91, 24, 2);
      painter.fillRect(0, 0, 128, 128);

      for(int x = this.trackOffset; x < this.trackOffset + 182; x += 18) {
         for(row = 0; row < 5; ++row) {
            painter.drawImage(26, x, row * 18);
         }
      }

      for(row = 0; row < 10; ++row) {
         painter.drawImage(27, this.trackOffset + 36, row * 9);
         painter.drawImage(27, this.trackOffset + 140, row * 9);
      }

      painter.drawImage(7, this.trackOffset, 69);
      painter.drawImageCentered(7, this.trackOffset + 91, 69, 0);
      painter.drawImage(8, this.trackOffset + 59, 96);
   }

   private final void paintSuperBackground(Painter painter) {
      painter.setColorRgb(255, 0, 0);
      painter.fillRect(0, 0, 128, 128);
   }

   public final int getTrackOffset() {
      return this.trackOffset;
   }

   /**
    * Only mode 1 opens the pause menu when the game is suspended, but sound is stopped in every
    * mode.
    */
   public final void pause() {
      if(this.model.mode == 1) {
         this.paused = true;
      }

      SoundManager.stopAll();
   }

   /**
    * Only tracks 0 and 1, the looping ending and continue music, are restarted; fight sounds are
    * not resumed.
    */
   public final void resume() {
      if(SoundManager.getCurrentTrack() == 1 || SoundManager.getCurrentTrack() == 0) {
         SoundManager.play(SoundManager.getCurrentTrack(), true);
      }

   }

   // type 4 carries a game packet whose first byte is the command
   public final void onMessage(int type, byte[] data) {
      // A type-2 message in a network mode while connected closes the link and shows a notice that
      // waits for any key.
      if(this.model.mode != 1 && type == 2 && this.model.connected) {
         this.model.opponentSelected = false;
         this.model.connected = false;
         BluetoothManager.getInstance().closeWithStatus((byte)2);
         this.disconnected = true;
         this.model.waiting = false;
         this.model.items = MenuModel.font.wrapText("opponent disconnected. press any key to go back to main menu.".toCharArray(), 124);
      } else if(this.model.mode != 1 && type == 4 && data != null && data.length > 0 && data[0] == 13) {
         ++this.syncCount;
         if(this.syncCount == 2) {
            this.fightTimer = 75;
            return;
         }
      } else {
         // Mode 2 only accepts remote key presses and releases (11 and 12) for its opponent;
         // packets shorter than 2 bytes are ignored.
         if(this.model.mode == 2) {
            switch(type) {
            case 4:
               if(data == null || data.length < 2) {
                  return;
               }

               switch(data[0]) {
               case 11:
                  this.opponent.onKeyPressed(data[1]);
                  return;
               case 12:
                  this.opponent.onKeyReleased(data[1]);
                  return;
               default:
                  return;
               }
            default:
               return;
            }
         }

         // Mode 3 applies what mode 2 sends. Tag 2 in commands 3, 4 and 8 names the sender's own
         // fighter, which is the opponent here.
         if(this.model.mode == 3) {
            switch(type) {
            case 4:
               if(data == null || data.length == 0) {
                  return;
               }

               switch(data[0]) {
               case 3:
                  if(data.length < 2) {
                     return;
                  }

                  // Command 3 ends the match, and tag 2 counts as a loss here because the other
                  // side won.
                  this.model.waiting = false;
                  if(data[1] == 2) {
                     ++this.model.losses;
                  } else {
                     ++this.model.wins;
                  }

                  this.engine.changeState((byte)6);
                  return;
               case 4:
                  if(data.length < 2) {
                     return;
                  }

                  if(data[1] == 2) {
                     ++this.opponent.roundsWon;
                  } else {
                     ++this.player.roundsWon;
                  }
                  break;
               case 5:
                  // Command 5 starts the next round with the same resets that mode 2 applied.
                  this.nextRound();
                  break;
               case 6:
                  // A snapshot needs 34 bytes. Bytes 1-14 are the sender's player, applied to the
                  // opponent here; bytes 15-28 are the sender's opponent, applied to the local
                  // player. Each block holds x and y, then state, attack kind, frame and facing,
                  // then health and energy. Bytes 29-32 are the track offset and byte 33 the
                  // clock.
                  if(data.length < 34) {
                     return;
                  }

                  this.opponent.setPosition(RecordUtil.bytesToInt(data[1], data[2], data[3], data[4]), RecordUtil.bytesToInt(data[5], data[6], data[7], data[8]));
                  byte facing;
                  // The sent facing is used only in the special state; otherwise the fighter keeps
                  // its own facing.
                  if(data[9] == Fighter.STATE_SPECIAL) {
                     facing = data[12];
                  } else {
                     facing = this.opponent.getFacing();
                  }

                  this.opponent.setState(data[9], data[11], facing);
                  this.opponent.attackKind = data[10];
                  this.opponent.health = data[13];
                  this.opponent.energy = data[14];
                  this.player.setPosition(RecordUtil.bytesToInt(data[15], data[16], data[17], data[18]), RecordUtil.bytesToInt(data[19], data[20], data[21], data[22]));
                  if(data[23] == Fighter.STATE_SPECIAL) {
                     facing = data[26];
                  } else {
                     facing = this.player.getFacing();
                  }

                  this.player.setState(data[23], data[25], facing);
                  this.player.attackKind = data[24];
                  this.player.health = data[27];
                  this.player.energy = data[28];
                  this.trackOffset = RecordUtil.bytesToInt(data[29], data[30], data[31], data[32]);
                  this.timeLeft = data[33];
                  return;
               case 7:
                  this.startCooldown();
                  return;
               case 8:
                  if(data.length < 11) {
                     return;
                  }

                  // Tag 2 means the sender's own fighter, so the effect joins the opponent's list.
                  if(data[1] == 2) {
                     this.opponent.hitEffects.addElement(new HitEffect(data[2], RecordUtil.bytesToInt(data[3], data[4], data[5], data[6]), RecordUtil.bytesToInt(data[7], data[8], data[9], data[10])));
                     return;
                  }

                  this.player.hitEffects.addElement(new HitEffect(data[2], RecordUtil.bytesToInt(data[3], data[4], data[5], data[6]), RecordUtil.bytesToInt(data[7], data[8], data[9], data[10])));
                  return;
               case 9:
                  if(data.length < 2) {
                     return;
                  }

                  // Sound commands play once, never looping.
                  SoundManager.play(data[1], false);
                  return;
               default:
                  return;
               }
            default:
               return;
            }
         }
      }

   }

   /**
    * Only mode 2 broadcasts. Command 8 carries the side tag, the effect kind, and four bytes each of
    * x and y.
    */
   public final void sendEffect(Fighter fighter, HitEffect effect) {
      if(this.model.mode == 2) {
         byte[] xBytes = RecordUtil.intToBytes(effect.getX());
         byte[] yBytes = RecordUtil.intToBytes(effect.getY());
         BluetoothManager.getInstance().broadcast((byte)4, new byte[]{8, fighter == this.player?(byte)2:(byte)3, effect.getKind(), xBytes[0], xBytes[1], xBytes[2], xBytes[3], yBytes[0], yBytes[1], yBytes[2], yBytes[3]});
      }

   }

   /**
    * Tag 2 means the local player won the round; mode 3 credits the opponent for that tag, which
    * is the same fighter seen from the other side.
    */
   public final void sendRoundWon(Fighter fighter) {
      if(this.model.mode == 2) {
         BluetoothManager.getInstance().broadcast((byte)4, new byte[]{4, fighter == this.player?(byte)2:(byte)3});
      }

   }

   /**
    * Lets a fighter push an extra snapshot in mode 2, outside the per-update broadcast.
    */
   public final void sendState() {
      if(this.model.mode == 2) {
         this.sendSnapshot();
      }

   }

   /**
    * The track id goes as one byte, and mode 3 plays it without looping.
    */
   public final void sendSound(byte track) {
      if(this.model.mode == 2) {
         BluetoothManager.getInstance().broadcast((byte)4, new byte[]{9, track});
      }

   }

   // command 6: position, state and gauges of both fighters, then the track offset and the clock
   private final void sendSnapshot() {
      // Each int goes as the four bytes from intToBytes in order, which the receiver rebuilds with
      // bytesToInt; the frame index is cut to one byte, so it arrives intact only within
      // -128..127.
      byte[] playerX = RecordUtil.intToBytes(this.player.getPosX());
      byte[] playerY = RecordUtil.intToBytes(this.player.getPosY());
      byte[] opponentX = RecordUtil.intToBytes(this.opponent.getPosX());
      byte[] opponentY = RecordUtil.intToBytes(this.opponent.getPosY());
      byte[] track = RecordUtil.intToBytes(this.trackOffset);
      BluetoothManager.getInstance().broadcast((byte)4, new byte[]{6, playerX[0], playerX[1], playerX[2], playerX[3], playerY[0], playerY[1], playerY[2], playerY[3], this.player.state, this.player.getAttackKind(), (byte)this.player.frameIndex, this.player.savedFacing, this.player.health, this.player.energy, opponentX[0], opponentX[1], opponentX[2], opponentX[3], opponentY[0], opponentY[1], opponentY[2], opponentY[3], this.opponent.state, this.opponent.getAttackKind(), (byte)this.opponent.frameIndex, this.opponent.savedFacing, this.opponent.health, this.opponent.energy, track[0], track[1], track[2], track[3], this.timeLeft});
   }
}
