/*
 * Enemy holds one enemy's position, facing, state and timers, and advances them once per tick.
 * update() runs chase() for non-guarding enemies and patrol() for guarding ones; types 4 and 101
 * stay still, and type 100 only animates. chase() and patrol() both call sightDirection(), which
 * tests whether the man is visible and also writes shared R6Assistant fields (manDir, aimDist,
 * aimedEnemy, chasedEnemy, alarmTimer). shoot() fires through R6Assistant and starts the alarm.
 * draw() picks a sprite from type, facing and counter.
 */
package a;

public class Enemy {
	/**
	 * Indexed by difficulty + phase and used as the timer's start value. A negative entry
	 * lengthens the wait before the first shot.
	 */
	static final byte[] delayTable = new byte[] {-4, -2, 0, -2 ,0, 2};

	/**
	 * chase() and patrol() give these values different roles. In chase(), PATROLING is pursuit of
	 * a seen man and MOVING is walking between map places.
	 */
	static final short MOVING = 0;
	static final short PATROLING = 1;
	static final short RETURNING = 2;
	static final short PAUSING = 3;
	static final short TARGETTING = 4;

	short Index;
	short xloc;
	short yloc;
	byte xdir;
	byte ydir;
	short place;
	byte health;
	short type;
	short prevPlace;
	short targetPlace;
	short counter;
	short facing;
	short homeDir;
	short turnState;
	/**
	 * Squared distance to targetPlace from the previous MOVING step. Setting it to 40000 lets the
	 * first step start from up to 200 pixels away.
	 */
	int distSq;
	short speed;
	short chaseX;
	short chaseY;
	/**
	 * Ticks since the last reset. It is compared with waitTable to time shots and with 75 to end
	 * some states.
	 */
	int timer;
	int aimBlink;
	short state;
	short lastArea;
	byte map;
	boolean guarding;

	public void draw() {
		// While aimBlink is counting, bit 1 hides the sprite for two ticks and shows it for two, so
		// it blinks.
		if ((aimBlink >> 1 & 0x1) != 0) return;
		int animNum = -1;
		// Screen position relative to the scrolled view.
		int sx = xloc - R6Kernel.BackShowX;
		int sy = yloc - R6Kernel.BackShowY;
		int width = 0;
		int height = 0;
		int step = 0;
		switch (type) {
		case 100:
			animNum = 5;
			// counter stops at 5 in update(), so frames run 0,0,1,1,2,2 and then hold on 2.
			step = counter >>> 1;
			height = 13;
			width = 16;
			break;
		case 3:
			animNum = 1;
			step = facing;
			height = 16;
			width = 16;
			break;
		case 2:
			animNum = 3;
			step = facing;
			height = 17;
			width = 16;
			break;
		case 1:
			animNum = 2;
			// Five frames per facing. While turning it shows the standing frame; otherwise it
			// shows walk frames 1 to 4, cycled by counter.
			step = ((turnState != 0) ? (facing * 5) : (facing * 5 + (counter & 3) + 1));
			height = 17;
			width = 16;
			break;
		case 4:
			animNum = 4;
			step = 0;
			height = 9;
			width = 8;
		default: 
			break;
		}
		// Types with no case keep animNum at -1 and are not drawn.
		if (animNum > 0)
			R6Kernel.DrawAnimationObj(animNum, step, sx, sy, width, height);
	}

	// Returns the direction towards the man, or 255 when he cannot be seen.
	public int sightDirection() {
		int cx1, cy1, cx2, cy2, dx, dy;
		byte d1;
		cx2 = Man.manx + 8;
		cy2 = Man.many + 9;
		cx1 = xloc + 8;
		cy1 = yloc + 8;
		// Only an enemy whose offset from the view lies inside -15..85 horizontally and -15..63
		// vertically can see the man.
		if (xloc - R6Kernel.BackShowX >= 85) return 255;
		if (xloc - R6Kernel.BackShowX <= -15) return 255;
		if (yloc - R6Kernel.BackShowY <= -15) return 255;
		if (yloc - R6Kernel.BackShowY >= 63) return 255;
		if (!Man.hasLineOfSight(cx2, cy2, cx1, cy1)) return 255;
		dx = cx2 - cx1;
		dy = cy2 - cy1;
		R6Assistant.manDir = (short) Man.directionOf(R6Assistant.manDir, dx, dy, true);
		// d1 is 0..2 only when Man.facing is within one step of the direction opposite manDir.
		d1 = (byte) ((16 + Man.facing - (R6Assistant.manDir + 4) + 1) & 7);
		if (d1 <= 2) {
			// Among enemies facing the man closely enough, the one with the smallest curDist
			// becomes aimedEnemy.
			if (R6Assistant.curDist < R6Assistant.aimDist) {
				R6Assistant.aimDist = R6Assistant.curDist;
				R6Assistant.nearestX = (short) cx1;
				R6Assistant.nearestY = (short) cy1;
				R6Assistant.aimedEnemy = Index;
				R6Assistant.cooldown = d1;
			}
		}
		// Sight range comes from sightTable, with the row set by difficulty and the column by type
		// + 2 + phase.
		if (R6Assistant.curDist > R6Assistant.sightTable[R6Assistant.difficulty][type + 2 + R6Assistant.phase]) return 255;
		// A negative dot product with the facing vector means the man is behind the enemy. For
		// example, facing (1,0) with dx = -20 gives -20, so 255 is returned.
		if (dx * R6Assistant.Direction[facing][0] + dy * R6Assistant.Direction[facing][1] < 0) return 255; 
		// A visible man refreshes the alert; otherwise only the first enemy to spot him is
		// recorded as chasedEnemy.
		if (R6Assistant.alarmOn)
			R6Assistant.alarmTimer = 40;
		else if (R6Assistant.chasedEnemy == -1) {
			R6Assistant.chasedEnemy = Index;
		}
		return R6Assistant.manDir;
	}
	
	public void update() {
		switch (type) {
		case 100:
			if (counter <= 4)
				counter = (short) (counter + 1);
			break;
		case 4:
		case 101: break;
		default: 
			if (!guarding)
				chase();
			else
				patrol();
		}
		// aimBlink advances only once it is above zero; at 0 it stays at 0.
		timer = timer + 1;
		if (aimBlink > 0)
			aimBlink = aimBlink + 1;
	}
	
	public void shoot(boolean atMan) {
		int dx, dy, cx1, cy1, sx, sy, dist;
		cx1 = xloc + 8;
		cy1 = yloc + 9;
		if (atMan) {
			dx = Man.manx + 8 - cx1;
			dy = Man.many + 9 - cy1;
			// Manhattan distance, used to scale the shot to about 10 units. For example, dx=30 and
			// dy=-10 give dist 40, so dx becomes 7 and dy becomes -2 after truncation.
			dist = ((dx >= 0) ? dx : -dx) + ((dy >= 0) ? dy : -dy);
			if (dist == 0) dist = 1;
			dx = 10 * dx / dist;
			dy = 10 * dy / dist;
		} else {
			// Shots at a place aim at its centre and use a scale of 20.
			dx = R6Assistant.LocX[targetPlace] + 8 - cx1;
			dy = R6Assistant.LocY[targetPlace] + 9 - cy1;
			dist = ((dx >= 0) ? dx : -dx) + ((dy >= 0) ? dy : -dy);
			dx = 20 * dx / dist;
			dy = 20 * dy / dist;			
		}
		// Muzzle offsets depend on type and facing.
		sx = xloc + R6Assistant.muzzleX[type][facing];
		sy = yloc + R6Assistant.muzzleY[type][facing];
		R6Assistant.fireBullet(sx, sy, cy1 - sy, dx, dy, Index);
		R6Assistant.startAlarm();
	}
	
	public void patrol() {
		// A result of 255 means no linked place; the enemy then stays put and scans or fires at
		// the man.
		int nextPlace = R6Assistant.getNextMapPlace(prevPlace, 255);
		targetPlace = (short) nextPlace;
		if (nextPlace == 255) {
			if (state != TARGETTING) {
				if (R6Assistant.alarmOn)
					facing = (short) Man.directionOf(facing, Man.manx - xloc, Man.many - yloc, true);
				int dir = sightDirection();
				if (dir != 255) {
					facing = (short) dir;
					if (state < PAUSING) {
						// delayTable values are at most 2, and negative ones push timer below 0,
						// so more ticks pass before waitTable lets the enemy fire.
						timer = delayTable[R6Assistant.difficulty + R6Assistant.phase];
						state = PAUSING;
					}
				} else {
					if (state == PAUSING) {
						if (R6Assistant.curDist < 10) {
							if (R6Assistant.manDir != 255)
								facing = R6Assistant.manDir;
						} else
							state = RETURNING;
					}
				}
			}
			switch (state) {
			default: 
				// In MOVING or RETURNING, every 10 ticks the turnState cycle 0..3 sweeps the
				// facing f to f+1, f, f-1 and back to f. RETURNING ends after 75 ticks.
				if ((timer > 75) && (state == RETURNING)) {
					state = PATROLING;
					break;
				}
				if (timer % 10 == 0) {
					if ((turnState == 0) || (turnState == 3)) 
						facing = (short) ((facing + 1) & 7);
					else
						facing = (short) ((facing + 7) & 7);
					turnState = (short) ((turnState + 1) & 3);
				}
				break;
			case TARGETTING:
				facing = (short) Man.directionOf(facing, Man.manx - xloc, Man.many - yloc, true);
				state = PAUSING;
				timer = delayTable[R6Assistant.difficulty + R6Assistant.phase];
				break;
			case PAUSING:
				if (timer > R6Assistant.waitTable[R6Assistant.difficulty][type + 2]) {
					shoot(true);
					timer = 0;
				}
				turnState = 0;
				break;
			case PATROLING:
				if (timer % 10 == 0) {
					// Turns towards homeDir the shorter way. For example, homeDir 6 with facing 1
					// gives 13&7=5, which is above 4, so it turns to 0. Reaching homeDir switches
					// to MOVING.
					if ((8 + homeDir - facing & 7) <= 4) {
						facing = (short) ((facing + 1) & 7);
						turnState = 0;
					} else {
						facing = (short) ((facing + 7) & 7);
						turnState = 2;						
					}
					if (facing == homeDir)
						state = MOVING;
					timer = 0;	
				}
				break;
			}
		} else {
			// Faces the centre of the linked place.
			facing = (short) Man.directionOf(facing, R6Assistant.LocX[nextPlace] + 8 - xloc, R6Assistant.LocY[nextPlace] + 9 - yloc, true);
			if ((sightDirection() != 255) || (state == TARGETTING)) {
				if (state != PAUSING) {
					timer = delayTable[R6Assistant.difficulty + R6Assistant.phase];
					state = PAUSING;
				}
				// placeBomb maps a place to a bomb index, or to 255 when the place has none.
				int nPlace = R6Assistant.placeBomb[nextPlace];
				if (nPlace != 255) {
					// The bomb's timer starts at 150 and prevPlace is unlinked.
					R6Assistant.tmrBomb[nPlace].leftTime = 150;
					R6Assistant.mapSwitchReady = false;
					R6Assistant.unlinkPlace(prevPlace);
					facing = (short) Man.directionOf(facing, Man.manx - xloc, Man.many - yloc, true);
					R6Assistant.BuildInfo((short) 2, true);
				} else {
					if (timer > R6Assistant.waitTable[R6Assistant.difficulty][type + 2]) {
						shoot(false);
						timer = 0;
					} else {
						R6Assistant.BuildInfo((short) 4, true);
					}
				}
			}
		}
	}
	
	public void chase() {
		int cx1, cy1, x1, y1, dist, step, tx, ty;
		int dir, xa, ya;
		cx1 = Man.manx;
		cy1 = Man.many;
		x1 = xloc;
		y1 = yloc;
		xa = cx1 - x1;
		ya = cy1 - y1;
		// Under the alarm the enemy tracks the man every tick without resetting timer; in
		// TARGETTING the timer restarts from delayTable.
		if (state == TARGETTING || R6Assistant.alarmOn) {
			facing = (short) Man.directionOf(facing, xa, ya, true);
			if (!R6Assistant.alarmOn)
				timer = delayTable[R6Assistant.difficulty + R6Assistant.phase];
		}
		dir = sightDirection();
		if (dir != 255) {
			// 900 is 30 pixels squared. A man farther away is pursued, and a closer one is shot at
			// from where the enemy stands.
			if (xa * xa + ya * ya > 900) {
				if (state != PATROLING) {
					state = PATROLING;
					timer = delayTable[R6Assistant.difficulty + R6Assistant.phase];
				}
				turnState = 0;
				// Pursuit speed is 3 + alarmState. After 75 ticks the enemy drops back to MOVING
				// at 2 + alarmState.
				speed = (short) (3 + R6Assistant.alarmState);
				chaseX = Man.manx;
				chaseY = Man.many;
			} else {
				state = RETURNING;
				counter = 0;
				turnState = 1;
				facing = (short) dir;
				if (timer > R6Assistant.waitTable[R6Assistant.difficulty][type + 2]) {
					shoot(true);
					timer = 0;
				}
			}
		}
		switch (state) {
		case PATROLING: 
			if (dir != 255) {
				facing = (short) dir;
				if (timer > R6Assistant.waitTable[R6Assistant.difficulty][type + 2]) {
					shoot(true);
					timer = 0;
				}
			} else {
				facing =(short) Man.directionOf(facing, chaseX - x1, chaseY - y1, true);
			}
			if (timer > 75) {
				state = MOVING;
				speed = (short) (2 + R6Assistant.alarmState);
				distSq = 40000;
				break;
			}
			xdir = R6Assistant.Direction[facing][0];
			ydir = R6Assistant.Direction[facing][1];
			tx = x1 + xdir * speed;
			ty = y1 + ydir * speed;
			// CheckLimitArea returns 255 for a blocked spot, and the move is skipped.
			step = R6Assistant.CheckLimitArea(tx, ty);
			if (step != 255) {
				xloc = (short) tx;
				yloc = (short) ty;
				lastArea = (short) step;
				// At speed 2 or less the walk frame advances only on ticks where tickCount is odd.
				if (speed <= 2) counter = (short) (counter + (R6Assistant.tickCount & 1));
				else counter += 1;
			}
			break;
		case MOVING:
			dist = (tx = R6Assistant.LocX[targetPlace] - x1) * tx + (ty = R6Assistant.LocY[targetPlace] - y1) * ty;
			// Steps continue while the distance does not grow. For example, with tx=1 at speed 3
			// the enemy lands at tx=-2; dist then rises from 1 to 4, so it snaps to the place and
			// pauses.
			if (dist != 0 && dist <= distSq) {
				ydir = 0;
				xdir = 0;
				if (tx > 0) xdir = 1;
				else if (tx < 0) xdir = -1;
				if (ty > 0) ydir = 1;
				else if (ty < 0) ydir = -1;
				facing = (short) Man.directionOf(facing, xdir, ydir, false);
				xloc = (short) (x1 + xdir * speed);
				yloc = (short) (y1 + ydir * speed);
				if (speed <= 2) counter = (short) (counter + (R6Assistant.tickCount & 1));
				else
					counter += 1;					
			} else {
				xloc = R6Assistant.LocX[targetPlace];
				yloc = R6Assistant.LocY[targetPlace];
				state = PAUSING;
				timer =	0;
			}
			distSq = dist;
			break;
		case PAUSING:
			// The enemy waits placePause ticks at the place. A pause of 0 keeps it in PAUSING.
			if (R6Assistant.placePause[targetPlace] == 0 || timer < R6Assistant.placePause[targetPlace])
				return;
			// getNextMapPlace receives prevPlace as its second argument. If it returns 255, the
			// enemy goes back to MOVING towards the same place.
			step = R6Assistant.getNextMapPlace(targetPlace, prevPlace);
			if (step != 255) {
				prevPlace = targetPlace;
				targetPlace = (short) step;
				distSq = 40000;
			}
			state = MOVING;
			break;
		default:
			break;
		}
	}
}
