/*
 * Drives one duel combatant: a queued key or an AI choice becomes a numbered state, and each tick
 * applies motion, animation and hit checks against the opponent returned by
 * DuelScreen.instance.opponentOf. setInput queues a key and pushes it into keyBuffer. updateState
 * then runs decideAction for AI fighters or combo matching for players, and executePending turns
 * the queued key into a state. After that, the labelled motion block moves the fighter along an
 * arc and sideways, and tickAnimation advances frames and ends finished moves. mode is 0 in normal
 * play or 1 or 2 during a special move, whose behaviour comes from actionTypes and is stepped by
 * updateAnimation. Hits go through dealHit on the attacker, which picks damage from damageTable
 * and calls takeHit on the defender; when DuelScreen.instance is null, range checks and opponent
 * logic are skipped.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State numbers used throughout: 0 idle, 1 walking from keys 4 and 6, 2 airborne on a
 * startKnockback arc, 3 crouching from key 8, 4 armed strike from key 5 with 5 and 6 as its combo
 * follow-ups, 7 kick from a crouch, 8 kick from key 9 otherwise, 9 unarmed strike, 10 hurt, 11
 * defeated.
 */
public class Fighter extends FrameSprite {
	/**
	 * Last key code given to setInput; inputPending stays true until executePending has consumed
	 * it.
	 */
	int lastInput = -1;
	boolean inputPending = false;
	/**
	 * Help texts that pair a keypad digit with an action; the constructor fills only the first ten
	 * slots.
	 */
	String[] actions = new String[12];
	String[] quotes = null;
	boolean grounded = false;
	public int slot = 0;
	boolean canAct = true;
	boolean aiEnabled = false;
	int velocity = 0;
	/**
	 * Upward speed of the running arc in pixels per tick; zero means no arc, so y rests at baseY
	 * less verticalOffset.
	 */
	int knockbackTime = 0;
	/**
	 * Time of the last hit taken, in milliseconds; state 10 lasts hitCooldown milliseconds after
	 * it, and takeHit gets that cooldown from the attacker's attackCost.
	 */
	long lastHitTime = 0L;
	long hitCooldown = 0L;
	int hitCount = 0;
	int comboCount = 0;
	/**
	 * Distance windows, measured with distanceTo, that allow tryDash (attack bounds) and
	 * tryBackstep (grab bounds); the bounds are inclusive there and exclusive in reactToOpponent.
	 */
	int extraRange = 0;
	int attackMinRange = 0;
	int grabMinRange = 0;
	int attackMaxRange = 0;
	int grabMaxRange = 0;
	int width = 0;
	/**
	 * frameCounter minus knockbackStart gives the elapsed ticks used in the arc formula;
	 * startKnockback sets both to zero.
	 */
	long knockbackStart = 0L;
	long frameCounter = 0L;
	String weaponName = "";
	boolean normal = true;
	byte state = 0;
	byte mode = 0;
	int moveDir = 0;
	public static final Random random = new Random();
	/**
	 * Last five keys, newest at index 0; matchCombo compares combos against it in that order.
	 */
	int[] keyBuffer = new int[5];
	/**
	 * Ground line in y; landing, setPhase(0) and the arc formula all measure from it.
	 */
	int baseY = 0;
	/**
	 * health runs from 100 down to 0 and is clamped at 0 on a fatal hit; rage gains 20 per landed
	 * hit, caps at 100 and is spent by a special-move hit.
	 */
	byte health = 100;
	byte rage = 0;
	/**
	 * Held weapon; null means unarmed, which turns key 5 into the unarmed strike and blocks
	 * special moves and combos.
	 */
	public Projectile projectile = null;
	int moveSpeed = 0;
	int jumpSpeed = 0;
	boolean locked = false;
	int bonus = 0;
	boolean attackSent = false;
	boolean hitRegistered = false;
	byte[] forwardCombo = null;
	byte[] backwardCombo = null;
	/**
	 * Rows are the stateGroup values 0 to 6, with 5 and 6 for the two special moves; damageTable
	 * columns are chosen by MainCanvas.rank, so rank must stay within 0 to 3.
	 */
	byte[][] damageTable = new byte[7][4];
	byte[][] cooldownTable = new byte[7][2];
	byte[][] reactionTable = new byte[7][1];
	/**
	 * AI percentages compared with MainCanvas.randomPercent; spawn copies the prev values into the
	 * live ones.
	 */
	int reactionFrames = 0;
	int approachRange = 0;
	int retreatRange = 0;
	int prevApproachRange = 0;
	int prevReactionFrames = 0;
	int prevRetreatRange = 0;
	/**
	 * Per-special-move settings, index 0 for mode 1 and 1 for mode 2: actionTypes picks the
	 * updateAnimation branch (0, 1, 3, 4 or 5), stepSizes and speedFrames drive type 1, and
	 * approachSteps and retreatSteps drive type 5.
	 */
	byte[] actionTypes = new byte[2];
	int[] stepSizes = new int[2];
	short[][] speedFrames = new short[2][];
	byte[] approachSteps = new byte[2];
	byte[] retreatSteps = new byte[2];
	/**
	 * Per-tick dive steps of a type 5 special, each a third of the remaining distance to its
	 * target.
	 */
	byte stepX = 0;
	byte stepY = 0;
	/**
	 * -1 until a type 1 special starts; after that it is the x of the travelling effect that
	 * renderEffect draws and getBoxLeft uses.
	 */
	int targetX = -1;
	int spriteFrame = 0;
	byte speedFrameIndex = 0;
	/**
	 * Weapon placement for each frame: a frame id and an x and y offset for each state and
	 * animFrame, or for each special move, which setFrame passes to projectile.configure.
	 */
	byte[][] stateFrameIds = null;
	byte[][] stateOffsetX = null;
	byte[][] stateOffsetY = null;
	short[][] animFrames = new short[2][];
	byte[][] specialFrameIds = new byte[2][];
	byte[][] specialOffsetX = new byte[2][];
	byte[][] specialOffsetY = new byte[2][];
	/**
	 * Extra lift subtracted from y; it becomes 10 while defeated.
	 */
	int verticalOffset = 0;
	/**
	 * false while a special move drives its own frames, so tickAnimation skips its state table;
	 * stepActive keeps tickAnimation cycling the special's animFrames.
	 */
	boolean updateEnabled = true;
	boolean stepActive = false;
	/**
	 * Flips on each takeHit; dealHit clears it on the attacker before each hit it lands.
	 */
	boolean frameToggle = false;
	/**
	 * Set by an armed strike and cleared when that strike lands; if it is still set when state 4
	 * ends, the miss sound plays.
	 */
	boolean attackPending = false;
	/**
	 * lastChoice stops the AI from repeating a choice; a new choice is drawn only after
	 * nextDecisionGap ticks have passed since lastDecisionTick.
	 */
	int lastChoice = 0;
	long lastDecisionTick = 0L;
	public static int baseDecisionGap = 4;
	long nextDecisionGap = 0L;
	long tickCount = 0L;
	int difficultyBonus = 0;
	/**
	 * Target x and ground y captured when a type 5 special lifts off.
	 */
	int targetDistance = -1;
	int targetAnchor = -1;
	boolean moveStarted = false;
	long holdStart = 0L;
	/**
	 * Boxes last computed by overlapsOpponent and canHitOpponent; the saved fields keep
	 * canHitOpponent's attack box.
	 */
	int myLeft = 0;
	int myTop = 0;
	int myRight = 0;
	int myBottom = 0;
	int otherLeft = 0;
	int otherTop = 0;
	int otherRight = 0;
	int otherBottom = 0;
	int savedLeft = 0;
	int savedTop = 0;
	int savedRight = 0;
	int savedBottom = 0;
	// step within the current state's animation
	int animFrame = 0;
	// rounds won in the current match
	int roundsWon = 0;
	// the round was won at full health: the PERFECTO bonus is due
	boolean perfectDue = false;

	/**
	 * The constructor is private, so outside code builds fighters here; slot is stored as given.
	 */
	public static final Fighter create(String name, int slot) {
		Fighter fighter = new Fighter(name);
		fighter.slot = slot;
		return fighter;
	}

	private Fighter(String name) {
		super(name);
		// One frame row per state value 0 to 11, indexed by state in tickAnimation and reset.
		this.altFrameTable = new short[12][];
		this.actions[0] = "6: derecha";
		this.actions[1] = "4: izquierda";
		this.actions[2] = "2: saltar";
		this.actions[3] = "3: saltar a la derecha";
		this.actions[4] = "1: saltar a la izquierda";
		this.actions[5] = "8: agacharte";
		this.actions[6] = "5: sablazo";
		this.actions[7] = "8: agacharte y 9: dar patadas agachado";
		this.actions[8] = "9: patada";
		this.actions[9] = "5: golpear cuando no tengas un arma";
	}

	/**
	 * setState runs first so that setFrame, which reads state and animFrame, uses row 0 step 0;
	 * the weapon is then reloaded through Projectile.load and stopped.
	 */
	public final void reset() {
		this.setState((byte) 0);
		this.setFrame(this.altFrameTable[this.state][0]);
		this.setPhase((byte) 0);
		this.verticalOffset = 0;
		this.projectile = Projectile.load(this);
		this.projectile.stop();
	}

	/**
	 * Places the fighter on the ground at (x, y), clears rage, the AI timers and special-move
	 * motion, then runs one updateState so the new state and position take effect at once.
	 */
	public final void spawn(int index, int x, int y) {
		this.reset();
		this.baseY = y;
		this.y = y;
		this.setX(x);
		this.rage = 0;
		this.tickCount = 0L;
		this.retreatRange = this.prevRetreatRange;
		this.approachRange = this.prevApproachRange;
		this.reactionFrames = this.prevReactionFrames;
		this.velocity = 0;
		this.knockbackTime = 0;
		this.lastDecisionTick = 0L;
		this.nextDecisionGap = 0L;
		this.stepX = 0;
		this.stepY = 0;
		this.targetDistance = 0;
		this.targetAnchor = 0;
		this.verticalOffset = 0;
		this.updateState();
	}

	/**
	 * Subtracts damage and returns the current rage. health is a byte, but going from 0 to 100
	 * down by at most 127 stays in byte range; for example 20 minus 50 gives -30, which is clamped
	 * to 0. A non-fatal hit puts the fighter in state 10 until cooldown milliseconds pass.
	 */
	public final int takeHit(byte damage, int effect, int cooldown) {
		this.health -= damage;
		if (this.health <= 0) {
			this.canAct = false;
			this.startKnockback(30);
			this.health = 0;
			// startKnockback runs first, so the arc keeps going with speed 30 while the state
			// reads as defeated; updateState later lands it through the state-11 branch.
			this.setState((byte) 11);
			DuelScreen.instance.opponentOf(this).setState((byte) 0);
			this.setPhase((byte) 0);
			this.y = this.getY() + this.frameHeight;
		} else {
			this.setState((byte) 10);
			this.lastHitTime = System.currentTimeMillis();
			if (this.health > 0) {
				this.hitCooldown = cooldown;
			}
		}

		// On every second hit taken, a full rage bar is emptied.
		if (this.frameToggle) {
			if (this.rage == 100) {
				this.rage = 0;
			}

			this.frameToggle = false;
		} else {
			this.frameToggle = true;
		}

		return this.rage;
	}

	/**
	 * Starts an arc in state 2 with time as the upward speed, counting elapsed ticks from zero;
	 * jumps reuse it with jumpSpeed.
	 */
	public final void startKnockback(int time) {
		this.setState((byte) 2);
		this.knockbackStart = 0L;
		this.frameCounter = 0L;
		this.knockbackTime = time;
	}

	public final void setWeapon(Projectile projectile) {
		this.projectile = projectile;
	}

	/**
	 * Clears image and table references; drawing or updating afterwards would read null tables, so
	 * call this only when the fighter is discarded.
	 */
	public final void release() {
		if (this.projectile != null) {
			this.projectile.release();
		}

		this.image = null;
		this.flippedImage = null;
		this.frameTable = null;
		this.name = null;
		this.actionTypes = null;
		this.stepSizes = null;
		this.speedFrames = null;
		this.stateFrameIds = null;
	}

	/**
	 * Every state change restarts the animation at step 0. Going idle ends walking and hit flags,
	 * and in normal mode it also cancels the arc and snaps y to baseY. A mode-0 attack (4, 7, 8 or
	 * 9) clears the opponent's hit flags, and state 11 plays track 4 and puts the opponent back to
	 * idle.
	 */
	public final void setState(byte newState) {
		if (newState == 0) {
			this.canAct = true;
			this.velocity = 0;
			if (this.mode == 0 && DuelScreen.instance != null) {
				this.knockbackTime = 0;
				this.y = this.baseY;
			}

			this.targetX = -1;
			this.attackSent = false;
			this.hitRegistered = false;
		} else if (this.mode == 0 && (newState == 7 || newState == 4 || newState == 9 || newState == 8)) {
			if (DuelScreen.instance != null) {
				Fighter opponent = DuelScreen.instance.opponentOf(this);
				opponent.attackSent = false;
				opponent.hitRegistered = false;
			}
		} else if (newState == 11) {
			MainCanvas.instance.playTrack(4, true);
			Fighter opponent = DuelScreen.instance.opponentOf(this);
			opponent.setState((byte) 0);
			opponent.setPhase((byte) 0);
		}

		this.animFrame = 0;
		this.state = newState;
	}

	public final void setStep(int step) {
		this.velocity = step;
	}

	/**
	 * -1 is a key release: a walk (by falling through) or a crouch returns to idle. Any other code
	 * is queued for executePending and pushed into keyBuffer.
	 */
	public final void setInput(int input) {
		if (input == -1) {
			switch (this.state) {
				case 1:
					// No break here: the walk case falls into the crouch case.
					this.setX(this.getX());
				case 3:
					this.setState((byte) 0);
					this.velocity = 0;
					break;
				default:
					break;
			}

			this.inputPending = false;
		} else {
			this.inputPending = true;
			this.shiftBuffer(input);
			this.lastInput = input;
		}
	}

	/**
	 * Drops the oldest key: the buffer [a,b,c,d,e] with input k becomes [k,a,b,c,d].
	 */
	private void shiftBuffer(int input) {
		for (int i = this.keyBuffer.length - 1; i > 0; --i) {
			this.keyBuffer[i] = this.keyBuffer[i - 1];
		}

		this.keyBuffer[0] = input;
	}

	public final void setImage(Image image) {
		this.image = image;
	}

	/**
	 * After the sprite frame changes, the weapon is repositioned for the same step. It uses the
	 * special-move tables while a special drives its own frames, and the row for the current state
	 * otherwise; both are indexed by animFrame.
	 */
	public final void setFrame(int frame) {
		super.setFrame(frame);
		if (this.projectile != null) {
			if (this.mode == 1 && this.specialFrameIds != null && !this.updateEnabled) {
				this.projectile.configure(this.specialFrameIds[0][this.animFrame], this.specialOffsetX[0][this.animFrame], this.specialOffsetY[0][this.animFrame]);
			} else if (this.mode == 2 && this.specialFrameIds != null && !this.updateEnabled) {
				this.projectile.configure(this.specialFrameIds[1][this.animFrame], this.specialOffsetX[1][this.animFrame], this.specialOffsetY[1][this.animFrame]);
			} else {
				this.projectile.configure(this.stateFrameIds[this.state][this.animFrame], this.stateOffsetX[this.state][this.animFrame], this.stateOffsetY[this.state][this.animFrame]);
			}
		}

	}

	/**
	 * Enters special mode 1 when the opponent is in normal mode, within [attackMinRange,
	 * attackMaxRange], and this fighter is armed. Without a duel screen no checks apply. Example:
	 * with a window of 20 to 60, a distance of 60 succeeds and 61 fails.
	 */
	public final boolean tryDash() {
		if (DuelScreen.instance != null) {
			Fighter opponent = DuelScreen.instance.opponentOf(this);
			int distance = this.distanceTo(opponent);
			if (distance < this.attackMinRange || distance > this.attackMaxRange || opponent.mode != 0 || this.projectile == null) {
				return false;
			}
		}

		this.velocity = 0;
		this.knockbackTime = 0;
		this.setPhase((byte) 1);
		return true;
	}

	/**
	 * Same checks as tryDash but with the grab window, and it enters mode 2. applyEvent then reads
	 * actionTypes[1], so a type 4 special starts state 4 at once.
	 */
	public final boolean tryBackstep() {
		if (DuelScreen.instance != null) {
			Fighter opponent = DuelScreen.instance.opponentOf(this);
			int distance = this.distanceTo(opponent);
			if (distance < this.grabMinRange || distance > this.grabMaxRange || opponent.mode != 0 || this.projectile == null) {
				return false;
			}
		}

		this.velocity = 0;
		this.knockbackTime = 0;
		this.setPhase((byte) 2);
		this.applyEvent(this.mode);
		return true;
	}

	/**
	 * updateState already calls tickAnimation once, so this call advances animFrame a second time.
	 */
	public final void update() {
		this.updateState();
		this.tickAnimation();
	}

	/**
	 * One game tick. Input comes first: an AI fighter decides and acts; a player triggers a
	 * special when keyBuffer matches a combo, else runs the queued key; on the menu the queued key
	 * simply runs. After that come type 3 arcs, the motion block, animation, hit checks and both
	 * tick counters.
	 */
	public final void updateState() {
		Fighter opponent = null;
		if (this.state != 11 && this.aiEnabled && DuelScreen.instance != null && DuelScreen.instance.state == 0) {
			this.decideAction();
			this.executePending();
		} else if (DuelScreen.instance != null && DuelScreen.instance.state == 0) {
			// Combos are tested only in normal mode and before the queued key; executePending runs
			// only when neither combo matched.
			if (this.forwardCombo != null && this.matchCombo(this.forwardCombo) && this.mode == 0) {
				this.tryDash();
			} else if (this.backwardCombo != null && this.matchCombo(this.backwardCombo) && this.mode == 0) {
				this.tryBackstep();
			} else if (this.mode == 0) {
				this.executePending();
			}
		} else if (MenuScreen.instance != null && MenuScreen.instance.running) {
			this.executePending();
		}

		if (DuelScreen.instance != null) {
			opponent = DuelScreen.instance.opponentOf(this);
		}

		// A type 3 special moves by an arc, which is started here on each tick it is active unless
		// the fighter is already in state 2.
		byte event = 0;
		switch (this.mode) {
			case 1:
				event = this.actionTypes[0];
				break;
			case 2:
				event = this.actionTypes[1];
				break;
			default:
				break;
		}

		switch (event) {
			case 3:
				if (this.state != 2) {
					this.startKnockback(this.jumpSpeed);
				}
				break;
			default:
				break;
		}

		// each label is left to run the motion steps that follow it
		motion: {
			toWalk: {
				toJump: {
					toLanding: {
						// Walking skips straight to the sideways move. States 2 and 4 skip the
						// push-back, and state 8 also skips the state-4 reset. State 10 checks for
						// recovery and then, like 11, falls into the push-back; any other state
						// skips all motion.
						switch (this.state) {
							case 1:
								break toWalk;
							case 2:
							case 4:
								break toLanding;
							case 8:
								break toJump;
							case 10:
								// Recovery needs the hit cooldown to have passed, a duel state
								// other than 2, and normal mode. It goes idle at once if no arc
								// runs; otherwise the arc is cancelled so the next tick can
								// recover.
								if (System.currentTimeMillis() - this.lastHitTime > this.hitCooldown && DuelScreen.instance.state != 2 && this.mode == 0) {
									if (this.knockbackTime == 0) {
										this.setState((byte) 0);
										this.y = this.baseY;
									}

									if (this.state != 2) {
										this.knockbackTime = 0;
									}
								}
								break;
							case 11:
								break;
							default:
								break motion;
						}

						// pushed back while hurt or dying
						if (this.flipMode == 0) {
							this.velocity = -5;
						} else {
							this.velocity = 5;
						}
					}

					// A strike in the air stops drift and cancels the arc, so the branch below
					// puts the fighter straight back at baseY.
					if (this.state == 4) {
						this.velocity = 0;
						this.knockbackTime = 0;
					}
				}

				if (this.state == 11) {
					this.verticalOffset = 10;
				}

				// Arc height after t ticks is v*t - g*t*t/2 and drops below zero once t passes
				// 2v/g. For example, with v = 10 and gravity 2, t = 5 gives 25, t = 10 gives 0 and
				// t = 11 gives -11, which lands the fighter.
				if (this.knockbackTime > 0) {
					long elapsed = this.frameCounter - this.knockbackStart;
					int height = (int) (this.knockbackTime * elapsed - elapsed * elapsed * DuelScreen.gravity / 2L);
					// On landing, a living fighter goes idle at baseY and leaves any special move.
					// A defeated one ends the round by moving the duel screen to state 5, phase 1,
					// with the HUD shown; the duel-state check stops this from running twice.
					if (height < 0) {
						if (this.state != 11) {
							this.setState((byte) 0);
							this.verticalOffset = 0;
							this.knockbackTime = 0;
							this.velocity = 0;
							if (this.mode != 0) {
								this.setInput(-1);
								this.setPhase((byte) 0);
								this.y = this.baseY;
							} else {
								this.y = this.baseY;
							}
						} else if (this.y != this.baseY && DuelScreen.instance.state == 0) {
							DuelScreen.instance.showHud = true;
							DuelScreen.instance.state = 5;
							DuelScreen.instance.phase = 1;
							DuelScreen.instance.phaseStartTime = System.currentTimeMillis();
							this.verticalOffset = 0;
							this.velocity = 0;
							this.y = 185 - this.frameHeight;
						}
					} else {
						this.y = this.baseY - height - this.verticalOffset;
					}
				} else {
					// With no arc, state 2 is cleared by direct assignment, which skips setState's
					// resets.
					if (this.state == 2) {
						this.state = 0;
					}

					this.y = this.baseY - this.verticalOffset;
				}

				if (this.velocity == 0) {
					break motion;
				}
			}

			// Without an opponent the fighter stays between x 5 and half the screen width; with
			// one, each step must keep both fighters within one screen width. Example: screenWidth
			// 240, opponent at 300 with width 40, this fighter at 100 stepping -5: 300 + 40 - 95 =
			// 245 > 240, so the step is refused and a walk ends.
			if (opponent == null) {
				if (this.getX() + this.velocity >= 5 && this.getX() + this.velocity + this.width < MainCanvas.screenWidth / 2 + this.width) {
					this.setPositionX(this.getX() + this.velocity);
				} else {
					this.setState((byte) 0);
				}
			} else if (opponent.getX() > this.getX() + this.velocity
					&& opponent.getX() + opponent.width + opponent.velocity - (this.getX() + this.velocity) <= MainCanvas.screenWidth
					&& this.getX() + this.velocity >= 0) {
				this.setPositionX(this.getX() + this.velocity);
			} else if (opponent.getX() <= this.getX() + this.velocity
					&& this.getX() + this.width + this.velocity - (opponent.getX() + opponent.velocity) <= MainCanvas.screenWidth
					&& MainCanvas.screenWidth - (this.getX() + this.velocity - DuelScreen.cameraX + this.width) >= 0) {
				this.setPositionX(this.getX() + this.velocity);
			} else if (this.state == 1) {
				this.setState((byte) 0);
			}
		}

		// The weapon box is tried first. Otherwise a body overlap counts in normal mode or in the
		// kick and unarmed states; canAct is false once defeated.
		try {
			this.tickAnimation();
			if (opponent != null && opponent.mode == 0 && this.canAct && this.canHitOpponent()) {
				this.dealHit(true);
			} else if (opponent != null && this.canAct && (this.mode == 0 || this.state == 8 || this.state == 9 || this.state == 7) && this.overlapsOpponent()) {
				this.dealHit(false);
			}
		} catch (Throwable e) {
		}

		++this.tickCount;
		++this.frameCounter;
	}

	/**
	 * Lands at most one hit per attack. Weapon hits are tracked by hitRegistered and body hits by
	 * attackSent; both are cleared on returning to idle or normal mode and when the opponent
	 * starts an attack. Attack states take damage from damageFor, and the two special moves
	 * override it with damageTable rows 5 and 6.
	 */
	public final void dealHit(boolean byWeapon) {
		boolean alreadyHit = this.attackSent;
		if (byWeapon) {
			alreadyHit = this.hitRegistered;
		}

		Fighter opponent = DuelScreen.instance.opponentOf(this);
		if (!alreadyHit) {
			if (byWeapon) {
				this.hitRegistered = true;
			} else {
				this.attackSent = true;
			}

			int hit = 0;
			int effect = 0;
			byte damage = 0;
			switch (this.state) {
				case 4:
				case 5:
				case 6:
					if (0 == this.frameCount) {
						MainCanvas.instance.playTrack(this.slashSound(), false);
					}
					// falls through: weapon attacks deal damage like the rest
				case 7:
				case 8:
				case 9:
					damage = this.damageFor();
					hit = 1;
					effect = 0;
					if (byWeapon) {
						// A weapon hit with a roll under 5, while both fighters are armed, throws
						// this fighter's weapon. It is launched, stored in the duel screen's blade
						// slot that matches this fighter's index in fighters, and this fighter
						// becomes unarmed.
						int roll = MainCanvas.randomPercent();
						if (this.projectile != null && this.mode == 0 && opponent.projectile != null && roll < 5) {
							if (this.projectile != null) {
								this.projectile.launch();
								if (this == DuelScreen.instance.fighters[0]) {
									DuelScreen.instance.blades[0] = this.projectile;
								} else {
									DuelScreen.instance.blades[1] = this.projectile;
								}
							}

							this.projectile = null;
						}
					}
					break;
				default:
					break;
			}

			switch (this.mode) {
				case 1:
					damage = this.damageTable[5][MainCanvas.rank];
					effect = 0;
					++this.hitCount;
					hit = 1;
					break;
				case 2:
					damage = this.damageTable[6][MainCanvas.rank];
					effect = 20;
					++this.hitCount;
					hit = 1;
					break;
				default:
					break;
			}

			// A special move at full rage deals double damage and empties rage; otherwise rage
			// rises by 20, capped at 100, so 90 becomes 100.
			if (hit != 0) {
				this.attackPending = false;
				if (this.rage == 100 && this.mode != 0) {
					damage *= 2;
					this.rage = 0;
				} else {
					++this.hitCount;
					if (this.rage + 20 < 100) {
						this.rage += 20;
					} else {
						this.rage = 100;
					}
				}

				this.frameToggle = false;
				// The defender stays hurt for this attack's cooldownTable entry times 100 ms.
				opponent.takeHit(damage, effect, this.attackCost());
				if (this.grounded) {
					this.setPhase((byte) 0);
				}

				this.grounded = false;
			}
		}

	}

	/**
	 * Players always use column 0 of the state's damage row; AI fighters use the column for
	 * MainCanvas.rank.
	 */
	private byte damageFor() {
		byte group = this.stateGroup();
		byte damage;
		if (!this.aiEnabled) {
			damage = this.damageTable[group][0];
		} else {
			damage = this.damageTable[group][MainCanvas.rank];
		}

		return damage;
	}

	/**
	 * Example: a cooldownTable[group][1] of 4 gives 400, the milliseconds the defender stays in
	 * state 10.
	 */
	private int attackCost() {
		byte group = this.stateGroup();
		return this.cooldownTable[group][1] * 100;
	}

	/**
	 * Maps a state to a table row: 8 goes to 0 on the ground and 1 during an arc, 7 to 2, 9 to 3,
	 * 4 through 6 to 4, 1 to 5, 2 to 6, and any other state to 0.
	 */
	private byte stateGroup() {
		switch (this.state) {
			case 1:
				return 5;
			case 2:
				return 6;
			case 4:
			case 5:
			case 6:
				return 4;
			case 7:
				return 2;
			case 8:
				if (this.knockbackTime == 0) {
					return 0;
				}

				return 1;
			case 9:
				return 3;
			default:
				return 0;
		}
	}

	/**
	 * Phase 1 reads actionTypes[0] and any other phase reads actionTypes[1]; only type 4 acts, by
	 * starting the strike that its combo chain builds on.
	 */
	public final void applyEvent(int phase) {
		byte event;
		if (phase == 1) {
			event = this.actionTypes[0];
		} else {
			event = this.actionTypes[1];
		}

		switch (event) {
			case 4:
				this.setState((byte) 4);
				break;
			default:
				break;
		}

	}

	/**
	 * A walk into the opponent stops instead of moving. With flipMode 0, a gap of zero or less and
	 * non-negative velocity end the walk; with another flipMode, non-positive velocity does. Other
	 * states move freely.
	 */
	public final void setPositionX(int x) {
		if (DuelScreen.instance != null && this.state == 1) {
			Fighter opponent = DuelScreen.instance.opponentOf(this);
			if (this.flipMode == 0) {
				if (this.gapTo(opponent) <= 0 && this.velocity >= 0) {
					this.setState((byte) 0);
				} else {
					super.setPositionX(x);
				}
			} else if (this.gapTo(opponent) <= 0 && this.velocity <= 0) {
				this.setState((byte) 0);
			} else {
				super.setPositionX(x);
			}
		} else {
			super.setPositionX(x);
		}

	}

	/**
	 * Absolute value of gapTo.
	 */
	private int distanceTo(Fighter other) {
		int distance = this.gapTo(other);
		if (distance < 0) {
			distance *= -1;
		}

		return distance;
	}

	/**
	 * Distance from the left-hand fighter's x plus half its width to the right-hand fighter's x.
	 * For example, this fighter at 100 with width 40 and the other at 150 gives 150 - 120 = 30;
	 * the value turns negative when they overlap that far.
	 */
	private int gapTo(Fighter other) {
		int gap;
		if (other.getX() < this.getX()) {
			gap = this.getX() - (other.getX() + other.width / 2);
		} else {
			gap = other.getX() - (this.getX() + this.width / 2);
		}

		return gap;
	}

	/**
	 * AI entry point that acts only from idle or crouch, with no arc and in normal mode. A choice
	 * equal to the previous one is ignored, and choice 0 does nothing.
	 */
	public final void decideAction() {
		Fighter opponent = DuelScreen.instance.opponentOf(this);
		if (this.state != 0 && this.state != 3 || this.knockbackTime != 0 || this.mode != 0) {
			return;
		}

		if (this.knockbackTime == 0) {
			this.y = this.baseY;
		}

		int choice = this.pickAction(opponent);
		if (this.lastChoice == choice) {
			return;
		}

		this.lastChoice = choice;
		switch (choice) {
			case 1:
				this.reactTo(opponent, false);
				break;
			case 2:
				this.chooseAction(true, opponent, false);
				break;
			case 3:
				this.chooseAction(false, opponent, false);
				break;
			case 4:
				this.reactToOpponent();
				break;
			case 5:
				this.attackNear();
				break;
			case 6:
				this.chooseAction(true, opponent, true);
				break;
			default:
				break;
		}
	}

	/**
	 * Gated by a roll under reactionFrames plus difficultyBonus. A roll also under the
	 * reaction-table entry tries special 1 inside the attack window and otherwise moves one way.
	 * Higher rolls try special 2 inside the grab window and otherwise move the other way, with
	 * flipMode choosing the side.
	 */
	private void reactToOpponent() {
		Fighter opponent = DuelScreen.instance.opponentOf(this);
		if (this.mode != 0) {
			return;
		}

		int distance = this.distanceTo(opponent);
		int roll = MainCanvas.randomPercent();
		if (roll < this.reactionFrames + this.difficultyBonus) {
			if (roll < this.reactionTable[this.stateGroup()][0]) {
				if (distance > this.attackMinRange && distance < this.attackMaxRange) {
					if (opponent.mode == 0 && !this.tryDash()) {
						if (this.flipMode == 0) {
							this.chooseAction(false, opponent, false);
						} else {
							this.chooseAction(true, opponent, false);
						}
					}
				} else if (this.flipMode == 0) {
					this.chooseAction(false, opponent, false);
				} else {
					this.chooseAction(true, opponent, false);
				}
				return;
			}

			if (distance > this.grabMinRange && distance < this.grabMaxRange) {
				if (opponent.mode == 0 && !this.tryBackstep()) {
					if (this.flipMode == 0) {
						this.chooseAction(true, opponent, false);
					} else {
						this.chooseAction(false, opponent, false);
					}
				}
			} else if (this.flipMode == 0) {
				this.chooseAction(true, opponent, false);
			} else {
				this.chooseAction(false, opponent, false);
			}
		}
	}

	/**
	 * Returns 0 until nextDecisionGap ticks have passed. It then draws 0 to 6 and overrides that
	 * by distance. Far away it approaches (1) half the time, or on a roll over 30 moves (2 with
	 * flipMode 0, else 3). Close up it attacks (5), repeating an attack only on a roll under 50
	 * plus difficultyBonus. At exactly the threshold it answers an opponent's special with 6 when
	 * approachRange is below a roll.
	 */
	private int pickAction(Fighter opponent) {
		this.difficultyBonus = MainCanvas.stage;
		if (MainCanvas.versusMode) {
			this.difficultyBonus = MainCanvas.versusWins;
		}

		int choice = 0;
		if (this.tickCount - this.lastDecisionTick > this.nextDecisionGap) {
			choice = Math.abs(random.nextInt() % 7);
			this.lastDecisionTick = this.tickCount;
			// With rank 1 and baseDecisionGap 4 this gives 0 to 6 plus 3, so the next decision
			// waits 3 to 9 ticks.
			this.nextDecisionGap = Math.abs(random.nextInt() % (8 - MainCanvas.rank)) + (baseDecisionGap - MainCanvas.rank);
			// The threshold is half the width minus 10: with width 80, distances above 30 count as
			// far and below 30 as close.
			if (this.distanceTo(opponent) > this.width / 2 - 10) {
				if (random.nextInt() % 2 == 0) {
					choice = 1;
				} else if (MainCanvas.randomPercent() > 30) {
					choice = 3;
					if (this.flipMode == 0) {
						choice = 2;
					}
				}
			} else if (this.distanceTo(opponent) < this.width / 2 - 10) {
				if (MainCanvas.randomPercent() < 50 + this.difficultyBonus && this.lastChoice == 5 || this.lastChoice != 5) {
					choice = 5;
				}
			} else if (opponent.mode != 0 && this.approachRange < MainCanvas.randomPercent()) {
				choice = 6;
			}
		}

		return choice;
	}

	/**
	 * toRight picks keys 3 and '6', otherwise 1 and '4'; the char digits equal the Canvas.KEY_NUM
	 * codes. It jumps instead of walking when cautious, on a roll under 10, or on a roll under 15
	 * when the gap is under 20 and the camera-x test passes.
	 */
	private void chooseAction(boolean toRight, Fighter opponent, boolean cautious) {
		int roll = MainCanvas.randomPercent();
		if (toRight) {
			if (this.getCameraX() < 10 && this.gapTo(opponent) < 20 && roll < 15) {
				this.setInput(Canvas.KEY_NUM3);
				return;
			}

			if (roll < 10 || cautious) {
				this.setInput(Canvas.KEY_NUM3);
				return;
			}

			this.setInput('6');
		} else {
			if (this.getCameraX() + this.width < DuelScreen.instance.background.getWidth() && this.gapTo(opponent) < 20 && roll < 15) {
				this.setInput(Canvas.KEY_NUM1);
				return;
			}

			if (roll < 10 || cautious) {
				this.setInput(Canvas.KEY_NUM1);
				return;
			}

			this.setInput('4');
		}

	}

	/**
	 * The first roll is discarded. Beyond one body width, a roll over 40 plus difficultyBonus
	 * moves toward the side chosen by flipMode. Closer in, a roll under 25 plus the bonus goes to
	 * reactToOpponent and one under 35 plus the bonus goes to attackNear.
	 */
	private void reactTo(Fighter opponent, boolean unused) {
		MainCanvas.randomPercent();
		int roll = MainCanvas.randomPercent();
		if (this.gapTo(opponent) > this.width) {
			if (roll > 40 + this.difficultyBonus) {
				if (this.flipMode == 0) {
					this.chooseAction(true, opponent, false);
				} else {
					this.chooseAction(false, opponent, false);
				}
			}
		} else if (roll < 25 + this.difficultyBonus) {
			this.reactToOpponent();
		} else if (roll < 35 + this.difficultyBonus) {
			this.attackNear();
		}

	}

	/**
	 * Rolls in order: under reactionFrames plus the bonus strikes, under retreatRange plus half of
	 * approachRange crouches, or kicks from a crouch; failing both, full rage falls back to
	 * reactToOpponent.
	 */
	private void attackNear() {
		int roll = MainCanvas.randomPercent();
		if (roll < this.reactionFrames + this.difficultyBonus) {
			this.setInput('5');
		} else if (roll < this.retreatRange + this.approachRange / 2) {
			if (this.state != 3) {
				this.setInput('8');
				// A nested updateState takes the crouch key this tick; that pass also advances
				// tickCount, frameCounter and the animation.
				this.updateState();
			} else {
				this.setInput(Canvas.KEY_NUM9);
			}
		} else if (this.rage == 100) {
			this.reactToOpponent();
		}

	}

	/**
	 * Advances one step. In a special move, updateAnimation runs first and may cycle its own
	 * frames. The state table below runs only in normal mode or once a special hands control back,
	 * and it wraps looping states or ends one-shot moves.
	 */
	public final void tickAnimation() {
		++this.animFrame;
		switch (this.mode) {
			case 1:
				this.updateAnimation(0);
				if (this.stepActive) {
					if (this.animFrame >= this.animFrames[0].length) {
						this.animFrame = 0;
					}

					this.setFrame(this.animFrames[0][this.animFrame]);
				}
				break;
			case 2:
				this.updateAnimation(1);
				if (this.stepActive) {
					if (this.animFrame >= this.animFrames[1].length) {
						this.animFrame = 0;
					}

					this.setFrame(this.animFrames[1][this.animFrame]);
				}
				break;
			default:
				break;
		}

		try {
			if (this.mode == 0 || this.updateEnabled) {
				switch (this.state) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 10:
						if (this.animFrame >= this.altFrameTable[this.state].length) {
							this.animFrame = 0;
						}
						break;
					case 4:
					case 5:
					case 6:
					case 9:
						// One-shot moves end after their last frame: they return to the arc if one
						// is running, else go idle, with the miss sound if an armed strike never
						// landed.
						if (this.animFrame >= this.altFrameTable[this.state].length) {
							this.animFrame = 0;
							if (this.knockbackTime != 0) {
								this.setState((byte) 2);
							} else if (this.state != 11 && this.state != 3) {
								if (this.attackPending && this.state == 4) {
									this.attackPending = false;
									if (0 == this.frameCount) {
										MainCanvas.instance.playTrack(this.missSound(), false);
									}
								}

								this.setState((byte) 0);
							}
						}
						break;
					case 7:
						if (this.animFrame >= this.altFrameTable[this.state].length) {
							this.setState((byte) 3);
							this.animFrame = 0;
						}
						break;
					case 8:
						if (this.animFrame >= this.altFrameTable[this.state].length) {
							this.setState((byte) 0);
							this.animFrame = 0;
						}
						break;
					case 11:
						// Defeat holds its last frame instead of wrapping.
						if (this.animFrame >= this.altFrameTable[this.state].length) {
							this.animFrame = this.altFrameTable[this.state].length - 1;
						}
						break;
					default:
						if (this.animFrame >= this.altFrameTable[this.state].length) {
							this.setState((byte) 0);
							this.y = this.baseY;
							this.animFrame = 0;
						}
						break;
				}

				this.setFrame(this.altFrameTable[this.state][this.animFrame]);
			}
		} catch (Throwable e) {
			this.animFrame = 0;
		}

	}

	/**
	 * Track numbers passed to playTrack for a miss, a slash and a kick.
	 */
	private int missSound() {
		return 3;
	}

	private int slashSound() {
		return 0;
	}

	private int kickSound() {
		return 2;
	}

	/**
	 * Runs one tick of a special move by its actionTypes entry. updateEnabled starts false, so
	 * tickAnimation skips its state table unless a branch hands control back.
	 */
	public final void updateAnimation(int index) {
		this.updateEnabled = false;
		switch (this.actionTypes[index]) {
			// Type 0 plays animFrames once, then ends the special; state is assigned directly and
			// setPhase(0) does the reset.
			case 0:
				try {
					if (this.animFrame >= this.animFrames[index].length) {
						this.animFrame = 0;
						this.state = 0;
						this.setPhase((byte) 0);
						this.updateEnabled = true;
						this.stepActive = false;
						break;
					}

					this.setFrame(this.animFrames[index][this.animFrame]);
				} catch (Throwable e) {
				}
				break;
			// Type 1 sends an effect across the screen: the direction is fixed from flipMode at
			// the start, and targetX starts at the camera x and moves stepSizes per tick. For
			// example, a start of 100 with step 8 rightward gives 108, then 116.
			case 1: {
				short[] frames = this.speedFrames[index];
				++this.speedFrameIndex;
				if (this.speedFrameIndex >= frames.length) {
					this.speedFrameIndex = 0;
				}

				this.spriteFrame = frames[this.speedFrameIndex];
				if (!this.moveStarted) {
					this.moveDir = this.flipMode;
					this.targetX = this.getCameraX();
					this.moveStarted = true;
				} else if (this.moveDir == 0) {
					this.targetX += this.stepSizes[index];
				} else {
					this.targetX -= this.stepSizes[index];
				}

				this.stepActive = true;
				// The effect ends past the right edge or when its trailing edge goes left of 0;
				// with step 8 and width 40, a leftward run ends once targetX drops below -32.
				if (this.targetX <= MainCanvas.screenWidth && this.targetX - this.stepSizes[index] + this.width >= 0) {
					break;
				}

				this.setState((byte) 0);
				this.stepActive = false;
				this.setPhase((byte) 0);
				break;
			}
			// Type 3 only keeps the special's frames cycling; updateState supplies the arc.
			case 3:
				this.stepActive = true;
				this.updateEnabled = false;
				break;
			// Type 4 chains strikes: when a strike's frames run out, comboCount 1 moves to state 5
			// and 2 to state 6. Nothing changes here at 3, and the special ends once the count
			// passes 3.
			case 4:
				if (this.animFrame >= this.altFrameTable[this.state].length) {
					++this.comboCount;
					if (this.comboCount == 1) {
						this.setState((byte) 5);
						this.animFrame = 0;
					} else if (this.comboCount == 2) {
						this.setState((byte) 6);
						this.animFrame = 0;
					}

					if (this.comboCount > 3) {
						this.setState((byte) 0);
						this.projectile.frameIndex = 0;
						this.projectile.animTick = 0;
						this.setPhase((byte) 0);
						this.comboCount = 0;
						this.setInput(-1);
						this.updateEnabled = true;
						this.animFrame = 0;
					}
				}

				this.updateEnabled = true;
				break;
			// Type 5 leaps: it lifts off toward the opponent's camera x (100 or 0 without a duel),
			// rises by approachSteps until y reaches retreatSteps, holds, then dives in steps back
			// to baseY.
			case 5: {
				if (this.animFrame >= this.animFrames[index].length) {
					this.animFrame = 0;
				}

				this.setFrame(this.animFrames[index][this.animFrame]);
				int target = 100;
				if (this.flipMode != 0) {
					target = 0;
				}

				if (this.state == 2) {
					break;
				}

				if (DuelScreen.instance != null) {
					target = DuelScreen.instance.opponentOf(this).getCameraX();
				}

				if (this.y == this.baseY && !this.moveStarted) {
					this.y -= this.approachSteps[index];
					this.moveStarted = true;
					this.targetDistance = target;
					this.targetAnchor = this.baseY;
					break;
				}

				if (this.y <= this.retreatSteps[index]) {
					// hold at the top before diving toward the target
					if (this.holdStart == 0L) {
						this.holdStart = System.currentTimeMillis();
					}

					// The hold is measured in wall-clock milliseconds, so it lasts 700 ms whatever
					// the tick rate.
					if (System.currentTimeMillis() - this.holdStart < 700L) {
						return;
					}

					int dx;
					int dy;
					if (DuelScreen.instance != null) {
						Fighter opponent = DuelScreen.instance.opponentOf(this);
						if (this.targetDistance > this.getCameraX()) {
							dx = this.targetDistance - this.getCameraX() + this.width + opponent.width;
						} else {
							dx = this.targetDistance - this.getCameraX() - this.width;
						}

						dy = this.targetAnchor - this.getY();
					} else {
						if (this.flipMode == 0) {
							dx = MainCanvas.screenWidth - this.getCameraX();
						} else {
							dx = -MainCanvas.screenWidth;
						}

						dy = 185 - this.getY();
					}

					// Example: target 200, camera x 80, both widths 40 gives dx = 200 - 80 + 40 +
					// 40 = 200 and stepX 66; y 30 over a baseY of 150 gives stepY 40, so the dive
					// lands in three ticks.
					this.stepX = (byte) (dx / 3);
					this.stepY = (byte) (dy / 3);
					// A zero step becomes 1 so the dive always progresses; negative steps are kept
					// as they are.
					if (0 == this.stepX) {
						this.stepX = 1;
					}

					if (0 == this.stepY) {
						this.stepY = 1;
					}

					this.y += this.stepY;
					break;
				}

				if (this.stepX != 0) {
					int opponentWidth = 0;
					byte opponentStepX = 0;
					if (DuelScreen.instance != null) {
						Fighter opponent = DuelScreen.instance.opponentOf(this);
						opponentWidth = opponent.width;
						opponentStepX = opponent.stepX;
					}

					// The same rule as updateState's sideways move: both fighters must stay within
					// one screen width and on screen, or the x step is skipped while the descent
					// goes on.
					if (this.targetDistance > this.getCameraX() + this.stepX) {
						if (this.targetDistance + opponentWidth + opponentStepX - (this.getCameraX() + this.stepX) <= MainCanvas.screenWidth && this.getCameraX() + this.stepX >= 0) {
							this.setPositionX(this.getX() + this.stepX);
						}
					} else if (this.targetDistance <= this.getCameraX() + this.stepX && this.getCameraX() + this.width + this.stepX - (this.targetDistance + opponentStepX) <= MainCanvas.screenWidth && MainCanvas.screenWidth - (this.getCameraX() + this.stepX + this.width) >= 0) {
						this.setPositionX(this.getX() + this.stepX);
					}

					// A step that would reach or pass baseY lands exactly on it and ends the
					// special.
					if (this.y + this.stepY >= this.baseY) {
						this.y = this.baseY;
						this.grounded = true;
						this.targetDistance = 0;
						this.setState((byte) 0);
						this.moveStarted = false;
						this.stepX = 0;
						this.stepY = 0;
						this.holdStart = 0L;
						this.updateEnabled = true;
						this.stepActive = false;
						this.setPhase((byte) 0);
						break;
					}

					this.y += this.stepY;
					break;
				}

				// Before the top is reached, keep rising by approachSteps each tick.
				if (this.y < this.baseY) {
					this.y -= this.approachSteps[index];
					break;
				}

				// Neither rising nor diving, so the special ends.
				this.state = 0;
				this.stepX = 0;
				this.updateEnabled = true;
				this.setPhase((byte) 0);
				break;
			}
			default:
				break;
		}

	}

	/**
	 * Returning to mode 0 puts y back on baseY and clears special-move motion, hit flags and the
	 * grounded flag; entering a special plays track 1 with the flag true.
	 */
	private void setPhase(byte phase) {
		this.mode = phase;
		if (this.mode == 0) {
			this.y = this.baseY;
			this.moveStarted = false;
			this.speedFrameIndex = 0;
			this.spriteFrame = 0;
			this.targetX = -1;
			this.moveDir = 0;
			this.attackSent = false;
			this.hitRegistered = false;
			this.stepActive = false;
			this.grounded = false;
			this.updateEnabled = true;
		} else {
			MainCanvas.instance.playTrack(1, true);
		}

	}

	/**
	 * Runs nothing outside duel state 0, once the opponent is defeated, or at zero health; the key
	 * stays queued until it can run.
	 */
	public final void executePending() {
		if (DuelScreen.instance != null && DuelScreen.instance.state != 0) {
			return;
		}

		if (DuelScreen.instance != null && (DuelScreen.instance.opponentOf(this).state == 11 || this.health == 0)) {
			return;
		}

		if (this.inputPending) {
			switch (this.lastInput) {
				// Keys '1', '2' and '3' jump by reusing startKnockback with jumpSpeed as the
				// upward speed. A jump starts only from idle or crouch with no arc already running.
				case Canvas.KEY_NUM1:
					// Keys 1, 2 and 3 jump left, straight up or right, only from idle or crouch
					// with no arc already running.
					if (this.knockbackTime == 0 && (this.state == 0 || this.state == 3)) {
						this.startKnockback(this.jumpSpeed);
						this.setStep(-this.moveSpeed);
					}
					break;
				case Canvas.KEY_NUM2:
					if (this.knockbackTime == 0 && (this.state == 0 || this.state == 3)) {
						this.startKnockback(this.jumpSpeed);
						this.setStep(0);
					}
					break;
				case Canvas.KEY_NUM3:
					if (this.knockbackTime == 0 && (this.state == 0 || this.state == 3)) {
						this.startKnockback(this.jumpSpeed);
						this.setStep(this.moveSpeed);
					}
					break;
				case Canvas.KEY_NUM4:
					// Keys 4 and 6 start a walk only from idle or crouch. During an arc they set a
					// drift 4 faster than walking, and other states ignore them.
					if (this.state != 0 && this.state != 3) {
						if (this.state == 2) {
							this.setStep(-(this.moveSpeed + 4));
						}
						break;
					}

					this.setState((byte) 1);
					this.setStep(-this.moveSpeed);
					break;
				case Canvas.KEY_NUM5:
					// Unarmed, key 5 starts the unarmed strike; armed, it starts state 4 and marks
					// attackPending so a miss can be detected. Both need idle or crouch.
					if (this.projectile == null && (this.state == 0 || this.state == 3)) {
						this.setState((byte) 9);
						if (0 == this.frameCount) {
							MainCanvas.instance.playTrack(this.slashSound(), false);
						}

						this.animFrame = 0;
						break;
					}

					if (this.state != 0 && this.state != 3) {
						break;
					}

					this.attackPending = true;
					this.setState((byte) 4);
					if (0 == this.frameCount) {
						MainCanvas.instance.playTrack(this.slashSound(), false);
					}

					this.animFrame = 0;
					break;
				case Canvas.KEY_NUM6:
					if (this.state != 0 && this.state != 3) {
						if (this.state == 2) {
							this.setStep(this.moveSpeed + 4);
						}
						break;
					}

					this.setState((byte) 1);
					this.setStep(this.moveSpeed);
					break;
				case Canvas.KEY_NUM8:
					// Crouching is allowed only on the ground.
					if (this.y == this.baseY) {
						this.setState((byte) 3);
						this.animFrame = 0;
					}
					break;
				case Canvas.KEY_NUM9:
					// Kicking from a crouch or mid crouch-kick gives state 7. Otherwise it gives
					// state 8, which cancels the arc unless already airborne, so stateGroup picks
					// row 1 for air kicks.
					if (this.state != 3 && this.state != 7) {
						if (this.state != 2) {
							this.knockbackTime = 0;
						}

						if (0 == this.frameCount) {
							MainCanvas.instance.playTrack(this.kickSound(), false);
						}

						this.setState((byte) 8);
					} else {
						if (0 == this.frameCount) {
							MainCanvas.instance.playTrack(this.kickSound(), false);
						}

						this.setState((byte) 7);
					}

					this.animFrame = 0;
					break;
				default:
					// Any other key cancels to idle.
					this.setState((byte) 0);
					this.velocity = 0;
					break;
			}

			// Each queued key acts at most once.
			this.inputPending = false;
		}
	}

	/**
	 * Matches only on the ground and with a weapon; combo[i] is compared with keyBuffer[i], newest
	 * key first, so a combo may hold at most five keys. A match or a missing weapon clears the
	 * buffer so it cannot trigger again.
	 */
	private boolean matchCombo(byte[] combo) {
		if (this.getY() != this.baseY) {
			return false;
		} else if (this.projectile == null) {
			this.keyBuffer = new int[] { -1, -1, -1, -1, -1 };
			return false;
		} else {
			for (int i = 0; i < combo.length; ++i) {
				if (this.keyBuffer[i] != combo[i]) {
					return false;
				}
			}

			this.keyBuffer = new int[] { -1, -1, -1, -1, -1 };
			return true;
		}
	}

	/**
	 * The sprite is drawn first, then the weapon unless defeated, then any special-move effect.
	 */
	public final void draw(Graphics g) {
		super.draw(g);
		if (this.projectile != null && this.state != 11) {
			this.projectile.draw(g);
		}

		if (this.mode == 1 || this.mode == 2) {
			this.renderEffect(g);
		}

	}

	/**
	 * Only a type 1 special has its own effect, drawn at targetX on the 185 line that getBoxTop
	 * also uses.
	 */
	public final void renderEffect(Graphics g) {
		byte event;
		if (this.mode == 1) {
			event = this.actionTypes[0];
		} else {
			event = this.actionTypes[1];
		}

		switch (event) {
			case 1:
				this.drawFrameAt(g, this.spriteFrame, this.targetX, 185 - this.frameHeight);
				break;
			default:
				break;
		}
	}

	/**
	 * The clip is reset to the full screen before each overlay and again at the end, so later
	 * drawing starts unclipped.
	 */
	public final void drawNoCamera(Graphics g) {
		super.drawNoCamera(g);
		if (this.projectile != null) {
			g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			this.projectile.drawNoCamera(g);
		}

		if (this.mode != 0) {
			g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			this.renderEffect(g);
		}

		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

	/**
	 * Body-to-body test: both boxes come from the draw position and frame extent, with
	 * rangesIntersect on x and rangesOverlap on y.
	 */
	private boolean overlapsOpponent() {
		FrameSprite opponent = DuelScreen.instance.opponentOf(this);
		this.myLeft = this.getDrawX();
		this.myTop = this.getDrawY();
		this.myRight = this.getFrameExtentX();
		this.myBottom = this.getFrameExtentY();
		this.otherLeft = opponent.getDrawX();
		this.otherTop = opponent.getDrawY();
		this.otherRight = opponent.getFrameExtentX();
		this.otherBottom = opponent.getFrameExtentY();
		return DuelScreen.rangesIntersect(this.myLeft, this.myRight, this.otherLeft, this.otherRight)
				&& DuelScreen.rangesOverlap(this.myTop, this.myBottom, this.otherTop, this.otherBottom);
	}

	/**
	 * Only an armed strike in normal mode, or any special, can hit; an opponent in a type 1
	 * special of mode 2 cannot be hit this way. Otherwise it tests the attack box from the getBox
	 * methods against the opponent's body.
	 */
	private boolean canHitOpponent() {
		Fighter opponent = DuelScreen.instance.opponentOf(this);
		if (this.state != 4 && this.mode == 0) {
			return false;
		} else if (opponent.mode == 2 && opponent.actionTypes[1] == 1) {
			return false;
		} else {
			this.myLeft = this.getBoxLeft();
			this.myTop = this.getBoxTop();
			this.myRight = this.getBoxRight();
			this.myBottom = this.getBoxBottom();
			this.savedLeft = this.myLeft;
			this.savedTop = this.myTop;
			this.savedRight = this.myRight;
			this.savedBottom = this.myBottom;
			this.otherLeft = opponent.getDrawX();
			this.otherTop = opponent.getDrawY();
			this.otherRight = opponent.getFrameExtentX();
			this.otherBottom = opponent.getFrameExtentY();
			return DuelScreen.rangesIntersect(this.myLeft, this.myRight, this.otherLeft, this.otherRight)
					&& DuelScreen.rangesOverlap(this.myTop, this.myBottom, this.otherTop, this.otherBottom);
		}
	}

	/**
	 * In a special, the left edge follows the actionTypes entry: the effect's targetX (or the body
	 * while targetX is -1), the weapon shifted by +6 or -12 by flipMode, or the body. Otherwise it
	 * is the weapon's edge when armed and not kicking, else the body's.
	 */
	public final int getBoxLeft() {
		if (this.mode != 0) {
			int index = 0;
			if (this.mode == 2) {
				index = 1;
			}

			switch (this.actionTypes[index]) {
				case 1:
					if (this.targetX == -1) {
						return this.getDrawX();
					}

					return this.targetX;
				case 3:
				case 4:
					if (this.flipMode == 0) {
						return this.projectile.getDrawX() + 6;
					}

					return this.projectile.getDrawX() - 12;
				case 5:
					return this.getDrawX();
				default:
					break;
			}
		}

		if (this.projectile != null && this.state != 8 && this.state != 7) {
			return this.projectile.getDrawX();
		}

		return this.getDrawX();
	}

	/**
	 * Type 1 specials start at the 185 line less the frame height and type 5 uses the body;
	 * otherwise it follows the same weapon-or-body rule as getBoxLeft.
	 */
	public final int getBoxTop() {
		if (this.mode != 0) {
			int index = 0;
			if (this.mode == 2) {
				index = 1;
			}

			switch (this.actionTypes[index]) {
				case 1:
					return 185 - this.frameHeight;
				case 5:
					return this.getDrawY();
				default:
					break;
			}
		}

		if (this.projectile != null && this.state != 8 && this.state != 7) {
			return this.projectile.getDrawY();
		}

		return this.getDrawY();
	}

	/**
	 * Types 3 and 4 reach 20 past the body's frame extent and type 5 uses the body; otherwise it
	 * follows the weapon-or-body rule.
	 */
	public final int getBoxRight() {
		if (this.mode != 0) {
			int index = 0;
			if (this.mode == 2) {
				index = 1;
			}

			switch (this.actionTypes[index]) {
				case 3:
					return this.getFrameExtentX() + 20;
				case 4:
					return this.getFrameExtentX() + 20;
				case 5:
					return this.getFrameExtentX();
				default:
					break;
			}
		}

		if (this.projectile != null && this.state != 8 && this.state != 7) {
			return this.projectile.getFrameExtentX();
		}

		return this.getFrameExtentX();
	}

	/**
	 * Types 1 and 4 return frameHeight, type 3 returns 185 minus y, and type 5 returns the body
	 * extent; otherwise it follows the weapon-or-body rule.
	 */
	public final int getBoxBottom() {
		if (this.mode == 1 || this.mode == 2) {
			int index = 0;
			if (this.mode == 2) {
				index = 1;
			}

			switch (this.actionTypes[index]) {
				case 1:
				case 4:
					return this.frameHeight;
				case 3:
					return 185 - this.getY();
				case 5:
					return this.getFrameExtentY();
				default:
					break;
			}
		}

		if (this.projectile != null && this.state != 8 && this.state != 7) {
			return this.projectile.getFrameExtentY();
		}

		return this.getFrameExtentY();
	}
}
