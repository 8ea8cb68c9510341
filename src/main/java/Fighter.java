/*
 * Models one fighter in a two-fighter battle as a state machine with ten action states, each
 * mapped to a sequence of sprite frame numbers drawn through the Sprite base. onKeyPressed and
 * onKeyReleased start states, either from the player or from chooseAiAction when AI is enabled,
 * and attacks call the opponent's checkHit. checkHit tests the attacker's hit point against the
 * defender's frame box and applies damage, energy and a hit effect. update advances animations,
 * runs knockback and special-attack lunges, and expires effects. Both fighters read and write each
 * other through the opponent field, so opponent and stage must be set before key input, update or
 * moveBy.
 */
import java.util.Vector;

public final class Fighter extends Sprite
{
	public BattleScreen stage;
	/**
	 * Each array holds sprite frame numbers (0-10 in every profile); hitOffsetX and hitOffsetY are
	 * indexed by those same numbers.
	 */
	private byte[] standFrames, walkFrames, blockFrames, kickFrames, punchFrames, specialFrames, hitFrames, knockedOutFrames, victoryFrames, backStandFrames; //frames for different actions
	/**
	 * lungeDistances is indexed by position in specialFrames. segmentEnds and releaseFrames each
	 * hold three entries, one per segment, and kinds 3 and 4 share the third.
	 */
	private byte[] lungeDistances, segmentEnds, releaseFrames; //per-frame push distance of the special attack and its frame limits

	/**
	 * setState uses these values to pick a sequence, and the opponent's code compares against them
	 * directly. STATE_BACKSTAND is the pose played after a kick, punch, special segment or
	 * released stun, before standing or walking resumes.
	 */
	public static final byte STATE_STAND = 1;
	public static final byte STATE_WALK = 2;
	public static final byte STATE_BLOCK = 3;
	public static final byte STATE_KICK = 4;
	public static final byte STATE_PUNCH = 5;
	public static final byte STATE_SPECIAL = 6;
	public static final byte STATE_HIT = 7;
	public static final byte STATE_KNOCKED_OUT = 8;
	public static final byte STATE_VICTORY = 9;
	public static final byte STATE_BACKSTAND = 10;

	/**
	 * Public because the opponent reads it in checkHit and update, so a change here alters how the
	 * other fighter reacts.
	 */
	public byte state = STATE_STAND; //current action state
	/**
	 * This is a position within currentFrames, not a sprite frame number; stepFrame sets it back
	 * to 0 when the sequence runs out.
	 */
	public int frameIndex; //index for current frame
	/**
	 * Holds -1 or 1 as a moveBy direction. When it equals getFacing() the walk leads away from the
	 * opponent, which update moves at 1 pixel and checkHit treats as a block.
	 */
	private byte walkDirection;
	
	private byte[] currentFrames; //index array for current animation sequence
	/**
	 * Shared by three timers with different thresholds: tickFrame fires at 7, the back stand at
	 * 13, and kick and punch at 3. setState zeroes it.
	 */
	private byte tickCounter; //ticks since the last frame change
	/**
	 * Pixels pushed so far by knockBack. checkHit zeroes it before each new stun or block so the
	 * push starts over.
	 */
	private byte knockbackDistance;  
	/**
	 * Counts updates spent frozen in the hit or block pose; knockBack starts once it reaches 5.
	 */
	private byte holdCounter; 
	
	/**
	 * Not reset by setState, so it carries its count from one special into the next.
	 */
	private byte attackCounter;
	/**
	 * Captured when a special starts. update draws and lunges with it instead of getFacing(), so
	 * the direction stays fixed until the special ends.
	 */
	public byte savedFacing;
	/**
	 * Set to 1-4 by the special key codes and never cleared afterwards; getAttackKind hides it
	 * outside STATE_SPECIAL.
	 */
	public byte attackKind; 

	/**
	 * When false, update skips the hit and block branches, so a stunned or blocking fighter stays
	 * frozen in place. A special clears it on the opponent, and the release frame or a landed hit
	 * sets it again.
	 */
	private boolean canAct;
	/**
	 * update removes an effect once its advanceFrame returns false; draw paints the rest over the
	 * fighter.
	 */
	public Vector hitEffects; //hit effects currently shown for this fighter
	
	/**
	 * Key codes -61 and 52 set leftHeld, and -62 and 54 set rightHeld. Both are tracked in every
	 * state, and the block test, knockBack and the back stand read them.
	 */
	private boolean leftHeld;
	private boolean rightHeld;

	public byte tauntRival; //the character index that gets tauntQuote
	public byte winRival; //the character index that gets winQuote
	public byte strength;
	public byte speed;
	/**
	 * Pixels moved per update when walking toward the opponent.
	 */
	public byte recovery;
	/**
	 * Read from the attacker: a clean hit costs the defender damage * 2 health, a block costs
	 * damage * 2 / defense.
	 */
	public byte damage;
	/**
	 * checkHit divides by this value, so every profile must keep it non-zero.
	 */
	public byte defense;
	/**
	 * A value of -1 marks a frame without an active hit point. The other values are measured from
	 * the unmirrored left edge, and getHitX reflects them when the frame is mirrored.
	 */
	private byte[] hitOffsetX; //horizontal offset of hit point
	private byte[] hitOffsetY; //vertical offset of hit point
	/**
	 * resetPosition subtracts these from fixed screen anchors.
	 */
	private byte standX; //offsets used to place the fighter at round start
	private byte standY;
	public Fighter opponent;

	public byte roundsWon;
	private boolean aiEnabled;
	private int aiAggression; //how aggressive AI should be

	/**
	 * Starts at 100 and is clamped at 0 by checkHit; knockBack ends the round once it is at 0 or
	 * below.
	 */
	public byte health; 
	/**
	 * Kept between 0 and 90 by checkHit. Special codes 42, 48 and 35 cost 30, and code 53 costs
	 * 90.
	 */
	public byte energy; 
	public String name;

	public String introQuote; //quote for new match 
	public String tauntQuote; //quote for taunting phase
	public String winQuote; //quote for victory

	/**
	 * Hit effects keep advancing even while this is set.
	 */
	public boolean paused; //when set, animation and AI are not updated

	/**
	 * Only createByName calls this. The frame arrays are still null at this point, so applyFrame
	 * must not run until that method has filled them.
	 */
	private Fighter(byte imageId, byte frameCount, byte position)
	{
		super(imageId, frameCount); 
		health = 100;
		// The starting walk direction is the opposite of position, so position -1 starts walking 1.
		walkDirection = position == -1 ? (byte) 1 : (byte) -1;
		canAct = true;
		hitEffects =  new Vector();
	}

	/**
	 * The level maps to a percentage threshold that chooseAiAction compares with
	 * GameEngine.randomUpTo(100). Level 0 gives 50 and level 4 gives 90.
	 */
	public final void setAi(boolean enabled, int level)
	{
		aiEnabled = enabled;
		aiAggression = (level + 5) * 10;
	}

	/**
	 * Position -1 puts the left edge at 44 - standX (berg: 44 - 27 = 17), and any other value puts
	 * it at 84. y is 102 - standY (berg: 55).
	 */
	public final void resetPosition(byte position)
	{
		int x = position == -1 ? 44 - standX : 84;
		placeAt(x, 102 - standY);
	}
	/**
	 * Compares horizontal centres. It returns -1 when the opponent's centre lies to the right, and
	 * 1 when it lies to the left or at the same x. With no opponent it returns -1. Because
	 * moveBy(getFacing(), n) moves left for -1, the returned value is always the direction away
	 * from the opponent.
	 */
	public final byte getFacing()
	{
		if (opponent != null)
		{
			if (opponent.getDrawX() + (opponent.getFrameWidth() >> 1) > getDrawX() + getFrameWidth() / 2)
			{
				return -1;
			}
			return 1;
		}
		return -1;
	}
	
	public final void startState(byte newState, int frameIndex)
	{
		setState(newState, frameIndex, getFacing());
	}

	/**
	 * frameIndex must lie within the new state's sequence, or applyFrame throws. A state outside
	 * 1-10 keeps the previous sequence.
	 */
	public final synchronized void setState(byte newState, int frameIndex, byte facing)
	{
		// Zeroing the counter gives the new state a full wait before its first frame change.
		tickCounter = 0;
		state = newState;

		switch (newState)
		{
		case STATE_STAND:
			currentFrames = standFrames;
			break;
		case STATE_WALK:
			currentFrames = walkFrames;
			break;
		case STATE_BLOCK:
			currentFrames = blockFrames;
			break;
		case STATE_KICK:
			currentFrames = kickFrames;
			break;
		case STATE_PUNCH:
			currentFrames = punchFrames;
			break;
		case STATE_SPECIAL:
			currentFrames = specialFrames;
			break;
		case STATE_HIT:
			currentFrames = hitFrames;
			break;
		case STATE_KNOCKED_OUT:
			currentFrames = knockedOutFrames;
			break;
		case STATE_VICTORY:
			currentFrames = victoryFrames;
			break;
		case STATE_BACKSTAND:
			currentFrames = backStandFrames;
		}

		this.frameIndex = frameIndex;
		applyFrame(facing); //show the selected frame of the new sequence
	}
	
	/**
	 * Advances a looping sequence once every 8 calls: tickCounter climbs from 0 to 7, and the call
	 * that finds it at 7 steps. On wrap, stepFrame resets to 0 without drawing, so frame 0 is
	 * drawn here.
	 */
	private final void tickFrame()
	{
		if (tickCounter > 6)
		{								
			tickCounter = 0;
			if (!advance())
			{
				applyFrame(getFacing());
			}
		}
		else
		{
			tickCounter++;
		}
	}
	
	/**
	 * Returns false when frameIndex already sits on the last entry, and resets it to 0 without
	 * drawing; callers treat false as the end of the sequence. One-entry sequences such as kick
	 * end on their first step.
	 */
	private final boolean stepFrame(byte direction)
	{
		if (frameIndex < currentFrames.length - 1)
		{
			frameIndex++;
			applyFrame(direction);
			return true;
		}
		frameIndex = 0;
		return false;
	}
	
	public final boolean advance()
	{
		return stepFrame(getFacing());
	}
	
	/**
	 * Pushes the fighter 2 pixels away from the opponent per call while knockbackDistance
	 * climbs by 2. maxDistance 20 gives 11 steps (22 pixels) and maxDistance 8 gives 5 steps (10
	 * pixels). Health is checked only afterwards, so a knockout follows the knockback.
	 */
	private final void knockBack(byte maxDistance)
	{
		if (knockbackDistance <= maxDistance)
		{
			moveBy(getFacing(), (byte) 2);
			knockbackDistance = (byte) (knockbackDistance + 2);
		}
		else if (health <= 0)
		{
			startState(STATE_KNOCKED_OUT, 0);
			opponent.winRound();
		}
		else
		{
			knockbackDistance = 0;
			// With no direction held the fighter stands. Otherwise it walks, and left takes
			// precedence when both are held.
			if (!leftHeld && !rightHeld)
			{
				startState(STATE_STAND, 0);
			}
			else
			{
				if (leftHeld)
				{
					walkDirection = -1;
				}
				else
				{
					walkDirection = 1;
				}
				startState(STATE_WALK, 0);
			}
		}
	}
	
	/**
	 * currentFrames[frameIndex] is the sprite frame number. Only direction 1 passes false to
	 * selectFrame; -1, 0 and any other value pass true.
	 */
	private final void applyFrame(byte direction)
	{
		if (direction == 1)
		{
			selectFrame(currentFrames[frameIndex], false);
		}
		else
		{
			selectFrame(currentFrames[frameIndex], true); 
		}
	}

	/**
	 * Attacks and walks start only from stand or walk, so a press during any other action just
	 * updates the held flags below. Each attack starts its state, sends it and a sound through
	 * stage, then calls opponent.checkHit once for the first frame.
	 */
	public final void onKeyPressed(int key)
	{
		if (state == STATE_STAND || state == STATE_WALK)
		{
			switch (key)
			{
			case 42: 
			case 48: 
			case 35: 
			case 53: 
				if (energy >= 30)
				{
					// Code 53 needs energy of at least 90, the cap, while the other three special
					// codes need 30.
					if (key == 53 && energy < 90)
					{
						break;
					}

					savedFacing = getFacing();
					// Freezes the opponent's hit and block recovery in update until this special
					// reaches its release frame.
					opponent.canAct = false;
					switch (key)
					{
					case 42: 
						attackKind = 1;
						startState(STATE_SPECIAL, 0);
						energy = (byte) (energy - 30);
						break;
					case 48: 
						attackKind = 2;
						// Starts right after kind 1's segment (berg: frame 5); the index must stay
						// below specialFrames.length.
						startState(STATE_SPECIAL, segmentEnds[0] + 1);
						energy = (byte) (energy - 30);
						break;
					case 35: 
						attackKind = 3;
						// Kind 3 starts after the second segment's end (berg: frame 11).
						startState(STATE_SPECIAL, segmentEnds[1] + 1);
						energy = (byte) (energy - 30);
						break;
					case 53: 
						attackKind = 4;
						startState(STATE_SPECIAL, 0);
						energy = (byte) (energy - 90);
						break;
					}

					// The state is sent after startState so the stage sees the new state and
					// frame.
					stage.sendState();
					if (key != 53)
					{
						SoundManager.play(8, false);
						stage.sendSound((byte)8);
					}
					else
					{
						SoundManager.play(9, false);
						stage.sendSound((byte)9);	
					}
					// checkHit runs for every special, but only a landed code 53 starts the stage
					// cooldown.
					if (opponent.checkHit() && key == 53)
					{
						stage.startCooldown();
					}
				}
				break;
			case 49:
			case 51: 
				startState(STATE_KICK, 0);
				stage.sendState();
				SoundManager.play(4, false);
				stage.sendSound((byte)4);
				opponent.checkHit();
				break;
			case 55:
			case 57: 
				startState(STATE_PUNCH, 0);
				stage.sendState();
				SoundManager.play(2, false);
				stage.sendSound((byte)2);

				opponent.checkHit();
				break;
			case -62:
			case 54: 
				walkDirection = 1;
				startState(STATE_WALK, 0);
				break;
			case -61:
			case 52: 
				walkDirection = -1;
				startState(STATE_WALK, 0);	
			}
		}
		
		// Held flags are tracked in every state so that recovery, the back stand and knockBack
		// can resume walking once an action ends.
		if (key == -61 || key == 52)
		{
			leftHeld = true;
		}
		else if ((key == -62 || key == 54))
		{
			rightHeld = true;
		}
	}

	/**
	 * Returns -1 outside a special because attackKind keeps its last value after the attack ends.
	 */
	public final byte getAttackKind()
	{
		return state == STATE_SPECIAL ? attackKind : -1;
	}
	
	/**
	 * Releasing either horizontal key ends a walk even if the other key is still held. The
	 * remaining held flag only takes effect at the end of a back stand or knockback.
	 */
	public final void onKeyReleased(int key)
	{
		if ((key == -61 || key == -62 || key == 52 || key == 54) && state == STATE_WALK)
		{
			startState(STATE_STAND, 0);
		}

		if (key == -61 || key == 52)
		{
			leftHeld = false;
		}
		else if (key == -62 || key == 54)
		{
			rightHeld = false;
		}
	}

	/**
	 * Called on the defender. It takes the attacker's current hit point and tests it against this
	 * fighter's frame box, with edges included. It returns true when the attack is blocked or
	 * lands, and false when it misses or is ignored.
	 */
	public final boolean checkHit()
	{
		int enemyHitX = opponent.getHitX();
		int enemyHitY = opponent.getHitY();
		// A -1 offset means the attacker's current frame carries no hit point, so nothing can
		// land.
		if (enemyHitX == -1 || enemyHitY == -1)
		{
			return false;
		}

		int currentX = getDrawX();
		int currentY = getDrawY();
		int width = getFrameWidth();
		int height = getFrameHeight();
		
		if (enemyHitX >= currentX && enemyHitX <= currentX + width && enemyHitY >= currentY && enemyHitY <= currentY + height)
		{
			byte actionWay = getFacing();
			// Walking with walkDirection equal to getFacing() means moving away from the opponent, which
			// counts as a block. Staying in the block pose while the away key is held also counts.
			if ((state == STATE_WALK && walkDirection == actionWay) || (state == STATE_BLOCK && ((leftHeld && actionWay == -1) || (rightHeld && actionWay == 1)))) //forward block or backward block
			{
				knockbackDistance = 0;
				startState(STATE_BLOCK, 0);
				holdCounter = 0; //restart the block pose delay
				// Integer division, clamped at 0. With attacker damage 2 and defense 2 the block
				// costs 2 health; with defense 1 it costs 4.
				health = (byte)(health - opponent.damage * 2 / defense < 0 ? 0 : health - opponent.damage * 2 / defense); //reduced damage while blocking
				// The defender gains 1 energy and the attacker 2. During the attacker's own
				// special the attacker gains nothing, so specials cannot refund their cost.
				energy = (byte) (energy + 1 > 90 ? 90 : energy + 1);
				if (opponent.state != STATE_SPECIAL)
				{
					opponent.energy = (byte) (opponent.energy + 2 > 90 ? 90 : opponent.energy + 2);
				}
				// The block uses effect type 3 and the clean hit type 7, each placed at the
				// attacker's hit point.
				HitEffect effect = new HitEffect((byte) 3, enemyHitX, enemyHitY);
				hitEffects.addElement(effect);
				stage.sendEffect(this, effect);
				return true;

			}
			else //normal and energy attack
			{
				// Normal attacks bounce off a fighter already in its own special or already
				// stunned. An opponent's special still lands, so its per-frame checkHit calls keep
				// the stun going.
				if ((state == STATE_SPECIAL || state == STATE_HIT) && opponent.state != STATE_SPECIAL)
				{
					return false;
				}

				// Gives the attacker back its canAct, which a special from this fighter may have
				// cleared.
				if (opponent.state == STATE_SPECIAL)
				{
					opponent.canAct = true;
				}

				knockbackDistance = 0;
				startState(STATE_HIT, 0);
				holdCounter = 0; //restart the hit-stun delay
				// A clean hit costs damage * 2 regardless of defense, so attacker damage 2 takes 4
				// health. The defender gains 3 energy and the attacker 6, both capped at 90.
				health = (byte)(health - opponent.damage * 2 < 0 ? 0 : health - opponent.damage * 2);
				energy = (byte) (energy + 3 > 90 ? 90 : energy + 3);
				if (opponent.state != STATE_SPECIAL)
				{
					opponent.energy = (byte) (opponent.energy + 6 > 90 ? 90 : opponent.energy + 6);
				}
				HitEffect effect = new HitEffect((byte) 7, enemyHitX, enemyHitY);
				hitEffects.addElement(effect);
				stage.sendEffect(this, effect);

				return true;
			}
		}
		return false;
	}
	
	/**
	 * Kick and punch step every 4th call, the back stand every 14th, and stand and walk every 8th
	 * through tickFrame. Hit and block hold, then knock back, and specials step every 3rd call. AI
	 * and hit effects run after the state work.
	 */
	public final void update()
	{
		if (!paused)
		{
			if(state != STATE_KICK && state != STATE_PUNCH)
			{
				if (state == STATE_BACKSTAND)
				{
					if (tickCounter > 12)
					{
						tickCounter = 0;
						if (!advance())
						{
							// At the end of the back stand, a held direction resumes walking, with
							// left taking precedence; otherwise the fighter stands.
							if (leftHeld)
							{
								walkDirection = -1;
								startState(STATE_WALK, 0);
							}
							else if (rightHeld)
							{
								walkDirection = 1;
								startState(STATE_WALK, 0);
							}
							else
							{
								startState(STATE_STAND, 0);
							}
						}
					}
					else
					{
						tickCounter++;
					}
				}
				else if (state == STATE_STAND) //keep showing the stand pose frame
				{
					tickFrame();
				}
				else if (state == STATE_WALK)
				{
					// Walking away from the opponent moves 1 pixel, and walking toward it moves
					// recovery pixels (berg: 2).
					if (getFacing() == walkDirection)
					{
						moveBy(walkDirection, (byte) 1);
					}
					else
					{
						moveBy(walkDirection, recovery);
					}
					tickFrame();
				}
				else if (state == STATE_HIT && canAct) //recovering from a hit
				{
					// The fighter holds the pose for 6 calls (holdCounter runs from 0 to 5) before
					// knockback starts. While canAct is false this branch is skipped entirely.
					if (holdCounter < 5)
					{
						holdCounter++;
					}
					else
					{
						// A clean hit pushes the fighter 22 pixels over 11 calls.
						knockBack((byte) 20);
					}
				}
				else if (state == STATE_BLOCK && canAct) //during backward block
				{
					if (holdCounter < 5)
					{
						holdCounter++;
					} //give some time for player to see this action
					else
					{
						// A block pushes the fighter 10 pixels over 5 calls.
						knockBack((byte) 8);
					}
				}
				else if (state == STATE_SPECIAL) //during attack
				{
					// A special advances one frame every third update and draws with savedFacing,
					// so its pose and push direction stay fixed even if the fighters cross.
					// specialFrames holds three segments back to back, and segmentEnds marks the
					// last frame of each. For berg, kind 1 plays 0-4, kind 2 plays 5-10, kind 3
					// plays 11-15 and kind 4 plays the whole 0-15.
					if (attackCounter > 1)
					{
						attackCounter = 0;
						if (stepFrame(savedFacing))
						{
							// For an attackKind outside 1-4 both stay 0, so the first step past
							// frame 0 ends the special.
							byte lastFrame = 0;
							byte releaseFrame = 0;
							if (attackKind == 1)
							{
								lastFrame = segmentEnds[0];
								releaseFrame = releaseFrames[0];
							}
							else if (attackKind == 2)
							{
								lastFrame = segmentEnds[1];
								releaseFrame = releaseFrames[1];
							}
							else if (attackKind == 3 || attackKind == 4)
							{
								lastFrame = segmentEnds[2];
								releaseFrame = releaseFrames[2];
							}

							// Kinds 1 and 2 end in the back stand here. For kinds 3 and 4 the
							// third segment end is the last index in every profile, so stepFrame
							// returns false first and the else branch below ends them in stand.
							if (frameIndex > lastFrame) 
							{
								startState(STATE_BACKSTAND, 0);
							}
							else if ((lungeDistances[frameIndex] == 0))
							{
								// releaseFrames gives the release frame. There the opponent gets
								// canAct back, and if it is stunned or blocking but no longer hit
								// it drops into the back stand. Before that frame, an opponent in
								// hit stun that is missed is released early.
								if (frameIndex == releaseFrame)
								{
									if (!opponent.checkHit() && (opponent.state == STATE_HIT || opponent.state == STATE_BLOCK))
									{
										opponent.startState(STATE_BACKSTAND, 0);
									}
									opponent.canAct = true; 
								}
								else if (frameIndex < releaseFrame && !opponent.checkHit() && opponent.state == STATE_HIT) 
								{
									opponent.startState(STATE_BACKSTAND, 0);
								}
							}
							else
							{
								// The fighter lunges toward the opponent, opposite to savedFacing.
								// Before the release frame a connected hit pushes the opponent by
								// the same distance, so both travel together. For reimi, kind 3's
								// frames 13-15 lunge 12 pixels each, 36 in total.
								moveBy((byte)-savedFacing, lungeDistances[frameIndex]);
								if (frameIndex == releaseFrame)
								{
									if (!opponent.checkHit() && (opponent.state == STATE_HIT || opponent.state == STATE_BLOCK))
									{
										opponent.startState(STATE_BACKSTAND, 0);
									}
									opponent.canAct = true; 
								}
								else if (frameIndex < releaseFrame) 
								{
									if (opponent.checkHit())
									{
										opponent.moveBy((byte)-savedFacing, lungeDistances[frameIndex]);
									}
									else if (opponent.state == STATE_HIT)
									{
										opponent.startState(STATE_BACKSTAND, 0);
									}
								}
							}
						}
						else
						{
							// Reached only when stepping past the last index of specialFrames,
							// which ends kinds 3 and 4.
							startState(STATE_STAND, 0);
						}
					}
					else
					{
						attackCounter = (byte) (attackCounter + 1);
					}
				}
			}
			else if (tickCounter > 2)
			{
				tickCounter = 0;
				if (!advance())
				{
					startState(STATE_BACKSTAND, 0);
				}
			}
			else
			{
				tickCounter++;
			}

			//update AI info
			if (aiEnabled)
			{
				// The AI drives the same key handlers a player would, after this update's state
				// work.
				chooseAiAction();
			}
		}
		//update hit points for this frame
		for (byte i=0; i<hitEffects.size(); i++)
		{
			if (!((HitEffect) hitEffects.elementAt(i)).advanceFrame())
			{
				// Stepping i back keeps the element that shifted into slot i from being skipped.
				hitEffects.removeElementAt(i);
				i--;
			}
		}
	}
	
	/**
	 * Acts only after the stage intro, and only when a roll stays under 90. The checks run in
	 * priority order: react to an opponent's special, stop walking, fight or retreat within 45
	 * pixels, otherwise mostly approach.
	 */
	private final void chooseAiAction()
	{
		if (stage.isIntroDone() && GameEngine.randomUpTo(100) < 90) 
		{	
			// Pressing the key whose walkDirection equals getFacing() walks away from the
			// opponent, which checkHit counts as a block.
			if (opponent.state == STATE_SPECIAL && GameEngine.randomUpTo(100) < aiAggression) 
			{
				if (getFacing() == -1)
				{
					onKeyPressed(-61);
				}
				else
				{
					onKeyPressed(-62);
				}
			}
			else if (state == STATE_WALK && GameEngine.randomUpTo(100) < 50) 
			{
				// Releasing the key that matches walkDirection makes onKeyReleased stop the walk.
				if (walkDirection == -1)
				{
					onKeyReleased(-61);
				}
				else
				{
					onKeyReleased(-62);
				}
			}
			else if (Math.abs(getDrawX() - opponent.getDrawX()) < 45) 
			{
				// An opponent in the back stand is attacked when the roll is below aiAggression.
				// Otherwise the threshold is aiAggression - 20, so 50 at level 2.
				if ((opponent.state == STATE_BACKSTAND && GameEngine.randomUpTo(100) < aiAggression) || GameEngine.randomUpTo(100) < aiAggression - 20)
				{
					if (GameEngine.randomUpTo(100) < 70) 
					{
						if (GameEngine.randomUpTo(100) < 50)
						{
							onKeyPressed(49); 
						}
						else
						{
							onKeyPressed(55);
						}
					}
					else if (energy == 90 && GameEngine.randomUpTo(100) < aiAggression)
					{
						onKeyPressed(53);
					}
					else if (energy > 30 && GameEngine.randomUpTo(100) < aiAggression - 10)
					{
						// The roll modulo 3 picks one of the three 30-energy specials.
						final int moveType = GameEngine.randomUpTo(100) % 3; //pseudo-randomly select next move
						if (moveType == 0)
						{
							onKeyPressed(42);
						}
						else if (moveType == 1)
						{
							onKeyPressed(48);
						}
						else if (moveType == 2)
						{
							onKeyPressed(35);
						}
					}
					else if (GameEngine.randomUpTo(100) < 50)
					{
						onKeyPressed(49);
					}
					else
					{
						onKeyPressed(55);
					}
				}
				else
				{
					if (getFacing() == -1)
					{
						onKeyPressed(-61);
					}
					else
					{
						onKeyPressed(-62);
					}
				}
			}
			else if (GameEngine.randomUpTo(100) < 90 + aiAggression / 10 - 5) 
			{
				// Facing -1 presses -62, which sets walkDirection 1, opposite to the facing, so
				// the fighter walks toward the opponent.
				if (GameEngine.randomUpTo(100) < 90)
				{
					if (getFacing() == -1)
					{
						onKeyPressed(-62);
					}
					else
					{
						onKeyPressed(-61);
					}
				}
				else if (getFacing() == -1)
				{
					onKeyPressed(-61);
				}
				else
				{
					onKeyPressed(-62);
				}
			}
			else if (GameEngine.randomUpTo(100) > aiAggression)
			{
				onKeyPressed(49);
			}
			else
			{
				onKeyPressed(55);
			}
		}
	}
	
	/**
	 * Direction -1 moves the sprite left and 1 moves it right. Near an edge, the shown conditions
	 * on stage.getTrackOffset() and the opponent's position decide between moving the sprite and
	 * calling scrollTrack with offset * -direction. For example, a 2-pixel left step at x 5, with
	 * a negative track offset and the opponent's right edge below 128, calls scrollTrack(2, this).
	 */
	public final void moveBy(byte direction, byte offset)
	{
		if (direction == -1 && (getDrawX() > 9 || (getDrawX() <= 9 && getDrawX() > 0 && (stage.getTrackOffset() >= 0 || opponent.getDrawX() + opponent.getFrameWidth() >= 128))))
		{
			move(-offset, 0);
			return;
		}

		if (direction == 1 && (getDrawX() + getFrameWidth() < 118 || (getDrawX() + getFrameWidth() >= 118 && getDrawX() + getFrameWidth() < 128 && (stage.getTrackOffset() + 182 <= 128 || opponent.getDrawX() <= 0))))
		{
			move(offset, 0);
			return;
		}

		stage.scrollTrack(offset * (-direction), this);
	}

	/**
	 * When mirrored, the offset is reflected across the frame as x + width - offset. For berg
	 * frame 5 at x 40, width 53 and offset 1, this gives 41 unmirrored and 92 mirrored.
	 */
	private final int getHitX()
	{
		if (hitOffsetX[currentFrames[frameIndex]] == -1)
		{
			return -1;
		}
		int currentX = getDrawX();
		int hitX = currentX + hitOffsetX[currentFrames[frameIndex]];
		if (!isMirrored())
		{
			return hitX;
		}
		hitX += getFrameWidth() - ((hitX - currentX) * 2);
		return hitX;
	}

	/**
	 * No mirroring is needed vertically; -1 means the frame has no hit point.
	 */
	private final int getHitY()
	{
		if (hitOffsetY[currentFrames[frameIndex]] == -1)
		{
			return -1;
		}
		return hitOffsetY[currentFrames[frameIndex]] + getDrawY();
	}

	public final void reset(byte position, boolean newMatch)
	{
		// Energy and roundsWon carry over between rounds; only a new match clears them. position
		// also serves as the facing for the first frame.
		health = 100;
		tickCounter = 0;
		frameIndex = 0;
		canAct = true;
		leftHeld = false;
		rightHeld = false;

		if (newMatch)
		{
			energy = 0;
			roundsWon = 0;
		}

		tickCounter = 0;
		// state and currentFrames are assigned directly instead of through setState, so the first
		// frame is drawn with position rather than getFacing().
		state = STATE_STAND;
		currentFrames = standFrames;
		frameIndex = 0;
		applyFrame(position);
		resetPosition(position);
	}

	public final void draw(Painter painter)
	{
		super.draw(painter);
		
		// Effects are drawn after the fighter body, so they appear on top of it.
		for (byte i = 0; i < hitEffects.size(); i++) //draw each effect if any
		{
			((HitEffect) hitEffects.elementAt(i)).draw(painter);
		}

		painter.setClip(0, 0, 128, 128); //restore the full-screen clip

	}

	/**
	 * Called on the fighter who won the round, by knockout or on time.
	 */
	public final void winRound()
	{
		startState(STATE_VICTORY, 0);
		// roundsWon is incremented before sendRoundWon receives this fighter, so the stage sees
		// the updated count.
		roundsWon = (byte) (roundsWon + 1);
		stage.sendRoundWon(this);	
	}

	public static final Fighter createByName(String fighterName, byte position)
	{
		// Only these five names are supported. Each profile must keep lungeDistances the same
		// length as specialFrames, segment ends below that length, and each release frame inside
		// its segment.
		Fighter fighter = null;
		if(fighterName.equals("berg"))
		{
			fighter = new Fighter((byte) 11, (byte) 11, position);
			fighter.name = "berg";
			fighter.walkFrames = new byte[] {0, 1};
			fighter.standFrames = new byte[] {0, 1};
			fighter.blockFrames = new byte[] {2};
			fighter.kickFrames = new byte[] {4};
			fighter.punchFrames = new byte[] {5};
			fighter.hitFrames = new byte[] {8};
			fighter.knockedOutFrames = new byte[] {9};
			fighter.victoryFrames = new byte[] {10};
			fighter.backStandFrames = new byte[] {1};
			fighter.specialFrames = new byte[] {3, 2, 3, 4, 4, 3, 7, 6, 7, 6, 7, 4, 4, 4, 4, 2};
			fighter.lungeDistances = new byte[] {0, 0, 0, 0, 4, 4, 0, 4, 4, 4, 0, 4, 4, 4, 4, 0};
        	fighter.segmentEnds = new byte[] {4, 10, 15};
			fighter.releaseFrames = new byte[] {4, 9, 14};
			// Only frames 3-6 carry a hit point, so kick, punch and the attacking special frames
			// can land, while frames 2 and 7 inside specialFrames cannot.
			fighter.hitOffsetX = new byte[] {-1, -1, -1, 1, 1, 1, 1, -1, -1, -1, -1};
			fighter.hitOffsetY = new byte[] {-1, -1, -1, 30, 15, 18, 43, -1, -1, -1, -1};
			fighter.standX = 27;
			fighter.standY = 47;
			fighter.setFrame((byte) 0, 27, 47, 0, 14, 46);
			fighter.setFrame((byte) 1, 28, 47, 27, 14, 46);
			fighter.setFrame((byte) 2, 24, 47, 55, 12, 46);
			fighter.setFrame((byte) 3, 47, 47, 79, 32, 46);
			fighter.setFrame((byte) 4, 39, 47, 126, 41, 46);
			fighter.setFrame((byte) 5, 53, 47, 165, 51, 46);
			fighter.setFrame((byte) 6, 51, 47, 218, 36, 46);
			fighter.setFrame((byte) 7, 40, 47, 269, 17, 46);
			fighter.setFrame((byte) 8, 30, 47, 309, 14, 46);
			fighter.setFrame((byte) 9, 53, 47, 339, 18, 45);
			fighter.setFrame((byte) 10, 31, 47, 392, 17,46);
			fighter.strength = 1;
			fighter.speed = 3;
			fighter.recovery = 2;
			fighter.defense = 2;
			fighter.damage = 2;
			fighter.introQuote = "you will die at my excellent kicks. are you ready to give in?";
			fighter.tauntQuote = "see my mighty kick? cannot wait to bash you up!";
			fighter.winQuote = "ninjutsu? are you fooling me?!";
			fighter.tauntRival = 2;
			fighter.winRival = 3;
		}
		else if(fighterName.equals("mary"))
		{
			fighter = new Fighter((byte) 9, (byte) 11, position);
			fighter.name = "mary";
			fighter.walkFrames = new byte[] {0, 1};
			fighter.standFrames = new byte[] {0, 1};
			fighter.blockFrames = new byte[] {2};
			fighter.kickFrames = new byte[] {3};
			fighter.punchFrames = new byte[] {5};
			fighter.hitFrames = new byte[] {8};
			fighter.knockedOutFrames = new byte[] {9};
			fighter.victoryFrames = new byte[] {10};
			fighter.backStandFrames = new byte[] {1};
			fighter.specialFrames = new byte[] {3, 1, 3, 1, 4, 4, 4, 7, 5, 7, 5, 7, 6, 6, 6, 6, 6, 7};
			fighter.lungeDistances = new byte[] {0, 0, 0, 0, 0, 4, 4, 0, 4, 0, 4, 0, 4, 4, 4, 4, 4, 0};
			// mary's third release frame, 16, falls one before its segment end, 17, so the last
			// lunge frame no longer drags the opponent.
			fighter.segmentEnds = new byte[] {6, 10, 17};
			fighter.releaseFrames = new byte[] {6, 10, 16};
			fighter.hitOffsetX = new byte[] {-1, -1, -1, 1, 1, 1, 1, -1, -1, -1, -1};
			fighter.hitOffsetY = new byte[] {-1, -1, -1, 12, 14, 12, 41, -1, -1, -1, -1};
			fighter.standX = 31;
			fighter.standY = 44;
			fighter.setFrame((byte) 0, 31, 44, 0, 18, 43);
			fighter.setFrame((byte) 1, 31, 44, 31, 18, 43);
			fighter.setFrame((byte) 2, 33, 44, 62, 20, 43);
			fighter.setFrame((byte) 3, 48, 44, 95, 44, 43);
			fighter.setFrame((byte) 4, 50, 44, 143, 46, 43);
			fighter.setFrame((byte) 5, 51, 44, 193, 49, 43);
			fighter.setFrame((byte) 6, 46, 44, 244, 32, 43);
			fighter.setFrame((byte) 7, 30, 44, 290, 16, 43);
			fighter.setFrame((byte) 8, 31, 44, 320, 14, 43);
			fighter.setFrame((byte) 9, 53, 44, 351, 23, 38);
			fighter.setFrame((byte) 10, 31, 44, 404, 19, 43);
			fighter.strength = 2;
			fighter.speed = 2;
			fighter.recovery = 3;
			fighter.defense = 1;
			fighter.damage = 2;
			fighter.introQuote = "extensive energy is not the iron rule for success. let me show you my essence of martial arts.";
			fighter.tauntQuote = "i will exert my strongest punch against your face!";
			fighter.winQuote = "i will shout you up!";
			fighter.tauntRival = 1;
			fighter.winRival = 5;

		}
		else if(fighterName.equals("kinhom"))
		{
			fighter= new Fighter((byte) 17, (byte) 11, position);
			fighter.name = "kinhom";
			fighter.walkFrames = new byte[] {0, 1};
			fighter.standFrames = new byte[] {0, 1};
			fighter.blockFrames = new byte[] {2};
			fighter.kickFrames = new byte[] {3};
			fighter.punchFrames = new byte[] {5};
			fighter.hitFrames = new byte[] {8};
			fighter.knockedOutFrames = new byte[] {9};
			fighter.victoryFrames = new byte[] {10};
			fighter.backStandFrames = new byte[] {1};
			fighter.specialFrames = new byte[] {3, 1, 3, 1, 3, 4, 4, 4, 4, 7, 5, 7, 6, 6, 6, 6, 1};
			fighter.lungeDistances = new byte[] {0, 0, 0, 0, 0, 4, 4, 4, 4, 0, 4, 0, 4, 4, 4, 4, 0};
			fighter.segmentEnds = new byte[] {4, 8, 16};
			fighter.releaseFrames = new byte[] {4, 8, 15};
			fighter.hitOffsetX = new byte[] {-1, -1, -1, 1, 1, 1, 1, -1, -1, -1, -1};
			fighter.hitOffsetY = new byte[] {-1, -1, -1, 16, 17, 10, 41, -1, -1, -1, -1};
			fighter.standX = 37;
			fighter.standY = 48;
			fighter.setFrame((byte) 0, 37, 48, 0, 23, 47);
			fighter.setFrame((byte) 1, 35, 48, 37, 23, 47);
			fighter.setFrame((byte) 2, 39, 48, 72, 24, 47);
			fighter.setFrame((byte) 3, 55, 48, 111, 52, 47);
			fighter.setFrame((byte) 4, 53, 48, 166, 35, 47);
			fighter.setFrame((byte) 5, 49, 48, 219, 32, 47);
			fighter.setFrame((byte) 6, 60, 48, 268, 38, 76);
			fighter.setFrame((byte) 7, 25, 48, 328, 10, 47);
			fighter.setFrame((byte) 8, 39, 48, 353, 26, 47);
			fighter.setFrame((byte) 9, 51, 48, 392, 19, 43);
			fighter.setFrame((byte) 10, 22, 48, 443, 14, 47);
			fighter.strength = 2;
			fighter.speed = 2;
			fighter.recovery = 2;
			fighter.defense = 2;
			fighter.damage = 2;
			fighter.introQuote = "i am afraid you will not be able to stand now!"; 
			fighter.tauntQuote = "this is your last moment. have you signed your will?"; 
			fighter.winQuote = "i am eager to enjoy this fight with you. are you up for it now!";
			fighter.tauntRival = 0;
			fighter.winRival = 5;
		}
		else if (fighterName.equals("yamazaki"))
		{
			fighter = new Fighter((byte) 15, (byte) 11, position);
			fighter.name = "yamazaki";
			fighter.walkFrames = new byte[] {0, 1};
			fighter.standFrames = new byte[] {0, 1};
			fighter.blockFrames = new byte[] {2};
			fighter.kickFrames = new byte[] {3};
			fighter.punchFrames = new byte[] {5};
			fighter.hitFrames = new byte[] {8};
			fighter.knockedOutFrames = new byte[] {9};
			fighter.victoryFrames = new byte[] {10};
			fighter.backStandFrames = new byte[] {1};
			fighter.specialFrames = new byte[] {3, 1, 3, 1, 3, 4, 4, 4, 5, 7, 5, 7, 6, 6, 6, 6, 6, 1};
			fighter.lungeDistances = new byte[] {0, 0, 0, 0, 0, 4, 4, 4, 4, 0, 4, 0, 4, 4, 4, 4, 4, 0};
			fighter.segmentEnds = new byte[] {7, 10, 17};
			fighter.releaseFrames = new byte[] {7, 10, 16};
			fighter.hitOffsetX = new byte[] {-1, -1, -1, 1, 1, 1, 1, -1, -1, -1, -1};
			fighter.hitOffsetY = new byte[] {-1, -1, -1, 24, 24, 12, 34, -1, -1, -1, -1};
			fighter.standX = 30;
			fighter.standY = 57;
			fighter.setFrame((byte) 0, 30, 57, 0, 14, 56);
			fighter.setFrame((byte) 1, 32, 57, 30, 17, 56);
			fighter.setFrame((byte) 2, 30, 57, 62, 14, 56);
			fighter.setFrame((byte) 3, 50, 57, 92, 36, 56);
			fighter.setFrame((byte) 4, 58, 57, 142, 42, 56);
			fighter.setFrame((byte) 5, 54, 57, 200, 45, 56);
			fighter.setFrame((byte) 6, 55, 57, 254, 35, 56);
			fighter.setFrame((byte) 7, 34, 57, 309, 16, 56);
			fighter.setFrame((byte) 8, 31, 57, 343, 17, 56);
			fighter.setFrame((byte) 9, 53, 57, 374, 21, 55);
			fighter.setFrame((byte) 10, 26, 57, 427, 13, 56);
			fighter.strength = 2;
			fighter.speed = 2;
			fighter.recovery = 2;
			fighter.defense = 2;
			fighter.damage = 2;
			fighter.introQuote = "watch now, this is the elite balance of boxing!"; 
			fighter.tauntQuote = "let me feel the ultimate boxing! i am desperate to see your talent!"; 
			fighter.winQuote = "eho ner? really want to feel the spread in legend now.";
			fighter.tauntRival = 4;
			fighter.winRival = 3;
		}
		else if(fighterName.equals("reimi"))
		{
			fighter = new Fighter((byte) 19, (byte) 11, position);
			fighter.name = "reimi";
			fighter.walkFrames = new byte[] {0, 1};
			fighter.standFrames = new byte[] {0, 1};
			fighter.blockFrames = new byte[] {2};
			fighter.kickFrames = new byte[] {3};
			fighter.punchFrames = new byte[] {5};
			fighter.hitFrames = new byte[] {8};
			fighter.knockedOutFrames = new byte[] {9};
			fighter.victoryFrames = new byte[] {10};
			fighter.backStandFrames = new byte[] {1};
			fighter.specialFrames = new byte[] {3, 1, 3, 1, 3, 4, 4, 4, 4, 5, 1, 5, 7, 7, 6, 6, 1};
			// Frames 13-15 lunge 12 pixels, three times the other profiles' 4.
			fighter.lungeDistances = new byte[] {0, 0, 0, 0, 0, 4, 4, 4, 4, 4, 0, 0, 0, 12, 12, 12, 0};
			fighter.segmentEnds = new byte[] {6, 10, 16};
			// Kind 2's release at frame 9 comes before its segment end at 10, so frame 10 does not
			// push or re-hit.
			fighter.releaseFrames = new byte[] {6, 9, 15};
			fighter.hitOffsetX = new byte[] {-1, -1, -1, 1, 1, 1, 2, -1, -1, -1, -1};
			fighter.hitOffsetY = new byte[] {-1, -1, -1, 18, 27, 28, 8, -1, -1, -1, -1};
			fighter.standX = 30;
			fighter.standY = 55;
			fighter.setFrame((byte) 0, 30, 55, 0, 17, 54);
			fighter.setFrame((byte) 1, 31, 55, 30, 17, 54);
			fighter.setFrame((byte) 2, 30, 55, 61, 19, 54);
			fighter.setFrame((byte) 3, 47, 55, 91, 31, 54);
			fighter.setFrame((byte) 4, 54, 55, 138, 35, 54);
			fighter.setFrame((byte) 5, 43, 55, 192, 30, 54);
			fighter.setFrame((byte) 6, 37, 55, 235, 18, 54);
			fighter.setFrame((byte) 7, 39, 55, 272, 22, 54);
			fighter.setFrame((byte) 8, 25, 55, 311, 15, 54);
			fighter.setFrame((byte) 9, 55, 55, 336, 20, 51);
			fighter.setFrame((byte) 10, 23, 55, 391, 14, 54);
			fighter.strength = 2;
			fighter.speed = 2;
			fighter.recovery = 3;
			fighter.defense = 1;
			fighter.damage = 1;
			fighter.introQuote = "i swear i will end you before i am hurt!";
			fighter.tauntQuote = "i would like to see how skilful and impressive your attacks are!";
			fighter.winQuote = "i am generous to show your defeat with ninjutsu!";
			fighter.tauntRival = 0;
			fighter.winRival = 2;
		}
        // Without this, currentFrames would be null and applyFrame would throw.
        fighter.currentFrames = fighter.standFrames;
        fighter.resetPosition(position);
        // position doubles as the facing for the first frame: 1 draws unmirrored and any other
        // value mirrored.
        fighter.applyFrame(position);
		return fighter;
	}
}
