/*
 * Holds one fighter's state and advances it once per update() call. update() ages the recent-hit
 * slots and counts down the freeze, invincibility, shield and status timers. It then either runs
 * the charge countdown or calls tickAction to move the fighter, and picks a sprite frame from
 * frameTable by actState and frameIndex. The status setters share statusEffect and isActing, and
 * each refuses to start while a conflicting state is on. takeHit turns a hit into damage, records
 * it and either lowers health or ends the fighter. Position lives in renderer, and loadEffects
 * must fill effects before reset or takeHit index it.
 */
package com.melnetix.nakedking2free;

import android.graphics.Bitmap;

/**
 * One fighter on the stage, an ally Unit or a monster (BossUnit): health, timers for jump, dash, stun,
 * poison, freeze, shield and charge, and the behaviour of its kind, drawn through renderer.
 */
public class Fighter {
	protected static byte globalFlags;
	protected int alpha;
	protected int frameIndex;
	protected int knockX;
	protected int effectCount;
	protected int attackDelay;
	/**
	 * Reset to 0 by reset; a fatal hit on a boss moves it from 0 to 1.
	 */
	protected int deathTicks;
	protected int frameCounter;
	protected boolean hasMissiles;
	protected boolean facingRight;
	protected boolean paused;
	protected boolean isBoss;
	protected int bodyWidth;
	protected int subType;
	protected int maxHealth;
	protected int bodyLayer;
	protected int defence;
	/**
	 * Counts up from 1 during a charge until it passes actionLimit; actState 8 reuses it as a
	 * 100-update countdown to idle.
	 */
	public int actionTimer;
	public int actionLimit;
	protected int missileCount;
	protected int health;
	protected int savedLayer;
	protected int damage;
	/**
	 * Row actState, column frameIndex, value sprite frame; in mode 0 a right-facing fighter uses
	 * the value plus 2.
	 */
	protected byte[][] frameTable;
	protected int poseIndex;
	protected int speed;
	boolean chargingAttack;
	boolean specialUsed;
	boolean isStunned;
	boolean isDashing;
	boolean isFrozen;
	boolean isPoisoned;
	/**
	 * -1 means none; setJumping sets 3, setCharge 5, setDash 6 and setPoisoned 7, and a value of 1
	 * makes jump, dash, charge, stun, freeze, poison and dust refuse to start.
	 */
	byte statusEffect;
	byte lastState;
	int stunTimer;
	int stunRecover;
	/**
	 * Vertical step for each frameIndex while actState is 6, picked from GameDataTables.hopSteps
	 * by enterHop.
	 */
	int[] moveList;
	int speedBonus;
	protected int verticalSpeed;
	protected int actionFrame;
	protected int jumpPower;
	protected int targetDistance;
	protected int accel;
	protected int friction;
	protected int maxRange;
	protected int minRange;
	protected int slotIndex;
	int distWeight;
	int bossId;
	/**
	 * A positive value blocks setStun; update counts it down only while isInvincible.
	 */
	int invincibleTimer;
	int jumpTimer;
	int shieldTimer;
	int idleCount;
	int dashTimer;
	int frozenTicks;
	/**
	 * frozenTicks counts up from 1 and the freeze ends once it passes frozenDuration, which is
	 * time*15.
	 */
	int frozenDuration;
	int frozenMoveTicks;
	int poisonTimer;
	boolean isInvincible;
	boolean isActing;
	boolean isJumping;
	boolean isShielded;
	boolean isLocked;
	boolean helpShown;
	GameView gameHelper;
	GameScene stage;
	SpriteAnimator renderer;
	Actor[] missiles;
	SpriteEffect[] debris;
	SpriteEffect2[] effects;
	Frame[] frames;
	Bitmap[] bitmaps;
	BallSprite[] overlays;
	Bitmap shadow;
	protected int posX;
	protected int posY;
	protected int turnRate;
	protected int spawnDelay;
	protected int baseDamage;
	protected int savedDamage;
	protected boolean visible;
	protected byte[] stats;
	/**
	 * Selects the per-kind branches throughout; kinds below 21 and the rest often take opposite
	 * sides in the walk calls.
	 */
	protected byte kind;
	/**
	 * Side 0 faces right and moves right in tickAction; side 1 faces left and moves left.
	 */
	protected byte side;
	/**
	 * enterIdle sets 0, startWalk 1, enterAttack 2, enterSpecial 3, takeHit 4 for kind 43, and
	 * enterHop 6.
	 */
	protected byte actState;
	protected int bodyHeight;
	protected byte mode;			// stats[10], the behaviour code: 0 miner, 2 tank, 6 healer ...
	int cellCount;				// cell count of the renderer
	int attackSound;			// stats[16], the sound of an attack hit
	
	
	/**
	 * Ends the jump and the stun only; frozen, poisoned, dashing, charging and shield flags keep
	 * their values, and startMove clears all of these except the shield.
	 */
	public void reset()
	{
		
		deathTicks=0;
		frameIndex=0;
		setVisible(false);
		spawnDebris(3);
		isActing=false;
		statusEffect=-1;
		lastState=-1;
		isLocked=false;
		idleCount=0;
		isJumping=false;
		jumpTimer=0;
		setStun(false, 0);
		effects[1].launchTyped(getX(), getY()+1, (byte) 3);
	}
	/**
	 * Any side other than 0 faces left, and the renderer mirrors the sprite to match.
	 */
	public void setSide(byte newSide) {
		side=newSide;
		if(side == 0)
		{
			
			facingRight=true;
		}
		else facingRight=false;
		
		renderer.setFacingRight(facingRight);
		
	}
	/**
	 * Fills missiles with six Actors whose data, arcs and bitmaps come from GameDataTables for the
	 * missile types in bossMissilePairs[pairIndex]; missileCount is set to 6 before the index is
	 * checked.
	 */
	public void loadMissiles(int pairIndex) {
		missileCount=6;
		missiles=new Actor[missileCount];
		int t_trap=GameDataTables.bossMissilePairs[pairIndex][0];
		byte[] t_data=GameDataTables.missileData[t_trap];
		Frame[] t_f=MMain.createCenteredSprite("msl"+t_trap);
		// Each Actor takes the animation queued just before it, so addAnimator must precede every
		// constructor. Index 0 gives three of each kind, index 1 one of the first and five of the
		// second; other indices leave missiles empty.
		if(pairIndex==0)
		{
			for(int i=0;i<3;i++)
			{
				stage.addAnimator(t_f, 0, false, true, 0);
				missiles[i]=new Actor(stage,stage.animations[stage.animatorCount-1],t_data,GameDataTables.missileArcs[t_trap],stage.getBitmaps(GameDataTables.missileData[t_trap][5]), 0);
					
			}
			// The second column of the pair gives the missile type for the remaining slots.
			int t_trap2=GameDataTables.bossMissilePairs[pairIndex][1];
			byte[] t_data2=GameDataTables.missileData[t_trap2];
			Frame [] t_f2=MMain.createCenteredSprite("msl"+t_trap2);
			for(int i=3;i<missileCount;i++)
			{
				stage.addAnimator(t_f2, 0, false, true, 0);

				missiles[i]=new Actor(stage,stage.animations[stage.animatorCount-1],t_data2,GameDataTables.missileArcs[t_trap2],stage.getBitmaps(GameDataTables.missileData[t_trap2][5]), 0);
		
			}
			
		
		}
		else if(pairIndex==1)
		{
			stage.addAnimator(t_f, 0, false, true, 0);
			missiles[0]=new Actor(stage,stage.animations[stage.animatorCount-1],t_data,GameDataTables.missileArcs[t_trap],stage.getBitmaps(GameDataTables.missileData[t_trap][5]), 0);
				
			int t_trap2=GameDataTables.bossMissilePairs[pairIndex][1];

			byte[] t_data2=GameDataTables.missileData[t_trap2];
			Frame [] t_f2=MMain.createCenteredSprite("msl"+t_trap2);
			for(int i=1;i<missileCount;i++)
			{
				stage.addAnimator(t_f2, 0, false, true, 0);
				missiles[i]=new Actor(stage,stage.animations[stage.animatorCount-1],t_data2,GameDataTables.missileArcs[t_trap2],stage.getBitmaps(GameDataTables.missileData[t_trap2][5]), 0);
		
			}
			
		}
	}

	public void takeHit(int power, int debrisCount)
	{
		// Kind 43 ignores hits while in states 2, 3 or 4; otherwise the hit moves it into state 4
		// and restarts its frames.
		if(kind==43)
		{
			if(actState==4 )
				return;
			if((actState==2) || (actState==3))
				return;
			actState=4;
			frameIndex=0;
		}
		else if(kind==48)
		{
			if(actState==4)
				return;
		}
		
		// Damage is power minus defence, floored at 0, plus a random bonus outside gameMode 5; power
		// 20 with defence 8 gives 12 plus the bonus, power 5 gives exactly 0.
		if(GameScene.gameMode!=5)
			damage=power-defence < 0 ? 0:power-defence+(MMain.randomInt(3));
		else damage = power-defence< 0 ? 0:power-defence;
		// The hit is recorded before the move 53 reduction below, so the hit slot holds the full
		// amount, e.g. 12 recorded while 4 is taken.
		recordHit(damage);
		if(kind==53)
		{
			if(actState==1)
				damage/=3;
		}
		else if(kind==43)
		{
			// When t_chance is below 3, a kind 49 monster spawns at an x offset of t_chance*40, so
			// 0, 40 or 80 past getX()+identity(50).
			int t_chance=MMain.randomInt(15);
			if(t_chance<3)
			{
				stage.spawnMonster((byte) 49, -1, (getX()+GameView.identity(50))+t_chance*40, MMain.randomInt(10)*20+50);
				
			}
			
		}
		else if((kind==70)||(kind==73)||(kind==74)||(kind==75)||(kind==76)||(kind==79))
		{
			// These kinds turn to side 1 when hit while on side 0.
			if(side==0)
				setSide((byte)1);
		}
		else if(kind==77)
			{if(specialUsed == false)
			{
				// specialUsed makes kind 77 react only to its first hit until it is cleared.
				specialUsed=true;
				startWalk((byte)1);
			}
				
			}
	
		effects[0].launchTyped(getX(), getY()+1, (byte) 3);
		// For a boss a fatal hit only sets health to 0 and moves deathTicks from 0 to 1; the
		// fighter is neither reset nor sent to the attack state.
		if((health-damage)<=0)
		{
			health=0;
			if(isBoss==true)
			{
				if(deathTicks==0)
					deathTicks=1;
			}
			else
			{
				spawnDebris(debrisCount);
				if(kind==50)
				{
					enterAttack();
				}
				else
				{
					reset();
				}
			}
			
			
		}
		else
		{
			health -=damage;
			
			spawnDebris(debrisCount);
			if(isBoss==true)
			{
				
				if(helpShown==false)
				{
					// maxHealth/10 is integer division, so maxHealth 95 gives 9 and help appears
					// once health drops below 9. The two-thirds music cue sits inside the same
					// helpShown check, so it stops being tried once help is shown; maxHealth 90
					// cues it below 60.
					if(health < (maxHealth/10)*1) 
					{
						GameView.setKingHelp(11);
						helpShown=true;
						GameScene.soundPlayer.playMusicIfOn(42, false, 0.5f);
					}
					else if(health < ((maxHealth*2)/3))
					{
						if((stage.bossMusicCue) == false)
							stage.playBattleMusic(1);
						
					}
				
				}
			
				if(kind==81)
				{
					tryDodge();
				}
				
			}
			else
			{
				// Non-boss kinds 6 and 19 always try to dodge, and kind 7 does so only while
				// dungeonItems[4] is 0.
				if((kind==6) || (kind==19)  )
				{
					tryDodge();
				}
				else if(kind==7)
				{
					if(GameDataTables.dungeonItems[4]==0)
						tryDodge();
				}
				else if(kind==56)
				{
					if(actState==4)
					{
						// Kind 56 in state 4 starts walking only once health is below four fifths;
						// maxHealth 100 means below 80.
						if(health < (maxHealth*4)/5)
							startWalk((byte)1);
					}
				}
				else if(kind==72)
				{
					startWalk((byte)1);
				}
			}
			
			
		}
	}
	
	/**
	 * Revives the fighter at (x, y) as the given kind and clears every status flag and timer
	 * except the shield and invincibility. Health is not set here.
	 */
	public void startMove(int x,int y,byte type)
	{
		setVisible(true);
		setX(x);
		setY(y);
		kind=type;
		statusEffect=-1;
		isActing=false;
		this.helpShown=false;
		chargingAttack=false;
		isJumping=false;
		isStunned=false;
		isDashing=false;
		isFrozen=false;
		isPoisoned=false;
		this.actionLimit=0;
		this.actionTimer=0;
		dashTimer=0;
		frameCounter=0;
		poisonTimer=0;
		stunTimer=0;
		stunRecover=0;
		if(kind==50)
		{
			// Kinds 50 and 52 start partway into their frames instead of at 0.
			frameIndex=MMain.randomInt(5)+5;
		}
		else if(kind==52)
		{
			frameIndex=MMain.randomInt(3)+1;
		}
		for(int i=0;i<3;i++)
			for(int j=0;j<3;j++)
			recentHits[i][j]=0;	
	}
	
	
	public void setJumping(boolean on)
	{
		// These guards also apply to setJumping(false), so ending a jump returns early in those
		// cases; a stun alone blocks only starting one.
		if(mode==2)
			return;
		if(speed<=0) return;
		if((kind==56) || (kind==78))
			return;
		if(statusEffect==1)
			return;
		if(chargingAttack)
			return;
		if(isStunned && on)
			return;
		if(isFrozen)
			return;
		
		if(on)
		{
			
			if(isJumping == false)
			{
				statusEffect=3;
				isActing=true;
				isJumping=true;
				// jumpTimer ends the jump when it passes 100, so kind 20 starting at 90 lands
				// after 11 updates against 101 from 0.
				if(kind==20)
					jumpTimer=MMain.randomInt(5)+90;
				else jumpTimer=0;
				speed=GameView.identity(stats[4]+2);
				// Kinds below 18 other than 8 turn to side 1, and kinds 22 to 37 and kind 71 turn
				// to side 0; others keep their state.
				if(kind<18)
				{
					if(kind!=8)
					{
						startWalk((byte)1);
					}
					
				}
				else if((21<kind) && (kind<38))
				{
					startWalk((byte)0);
				}
				else if(kind==71)
				{
					startWalk((byte)0);
				}
				GameScene.soundPlayer.playSoundEffect(10,MMain.volumeAtX(getX()));
			}
			
		}
		else
		{
			isJumping=false;
			jumpTimer=0;
			isActing=false;
			statusEffect=-1;
			speed=GameView.identity(stats[4]);
			// Landing turns kinds below 21 to side 0 and all others to side 1, and restores the
			// speed that jumping raised by 2.
			if(kind<21)
			{
				startWalk((byte)0);
			}			
			else
			{
				startWalk((byte)1);
			}
				
			
			
		}
		
			
	}
	
	public void setShield(boolean on,int time)
	{
		if(on)
		{
			// Translucency is switched on only on the first activation, but the timer is always
			// replaced.
			if(isShielded == false)
			{
				isShielded=true;
			
				renderer.setTranslucent(true);
			}
			
		}
		else
		{
			isShielded=false;
			renderer.setTranslucent(false);
		}
		// The timer is replaced on every call, including a call that turns the shield off.
		shieldTimer=time;
	}
	/**
	 * missileCount comes from data[3], and every Actor shares the same frames, data, size and
	 * bitmaps; each gets its own animator.
	 */
	public void initMissiles(Frame[] f, byte[] data,int [] size,Bitmap[] b) {
		missileCount=data[3];
		missiles=new Actor[missileCount];
		
		for(int i = 0; i < missileCount; i++) {
			stage.addAnimator(f, 0, false, true, 0);
			// Missiles get baseDamage only for moves below 42 or 57 to 60; all others use 0.
			if(kind<42)
				missiles[i] = new Actor(stage,stage.animations[stage.animatorCount-1],data,size,b,baseDamage);
			else if((57<=kind ) && (kind<=60))
			{
				missiles[i] = new Actor(stage,stage.animations[stage.animatorCount-1],data,size,b,baseDamage);
			}
			else missiles[i] = new Actor(stage,stage.animations[stage.animatorCount-1],data,size,b, 0);
			
		}
	}
	
	public void update()
	{	
		// A used slot ages by one per update and is freed when it passes 10, so a hit stays
		// recorded for ten updates after recordHit stored age 1.
		for(int i=0;i<3;i++)
		{
			if(recentHits[i][0]>0)
			{
				recentHits[i][0]++;
				if(recentHits[i][0]>10)
				{
					recentHits[i][0]=0;
				}
			}
		}

		// While a freeze runs, frameIndex does not advance and no other timer or action is
		// processed; it ends once frozenTicks passes frozenDuration.
		if(isFrozen)
		{
			// Worked example: setFrozen(true, 2) gives frozenDuration 30, and frozenTicks goes
			// from 1 to 31 before the freeze ends, which takes 30 updates.
			frozenTicks++;
			if(frozenTicks > frozenDuration)
			{
				this.setFrozen(false, 0);
				frameIndex=0;
			}
		}
		else
		{
			frameIndex++;
			if(isInvincible)
			{
				invincibleTimer--;
				if(invincibleTimer < 0)
				{
					isInvincible=false;
					isActing=false;
				}
				else if(invincibleTimer % 10 == 0)
				{
					// t_x from 0 to 4 spreads the sparkle from getX()-50 to getX()+50 in steps of
					// 25.
					int t_x=MMain.randomInt(5);
					int t_y=MMain.randomInt(5);
					stage.launchEffect(t_x * 25 + (getX() - 50), getY() - bodyHeight/3 - t_y * 10, (byte)3);
				}
			}
			
			if(isShielded == true)
			{
				shieldTimer--;
				if(shieldTimer<=0)
					setShield(false,0);
			}
			
			
			// Only one of the jump, stun, poison and dash timers runs per update, in that
			// priority. A stunned fighter that is also poisoned loses no health to poison until
			// the stun ends.
			if(isJumping)
			{
				jumpTimer++;
				if(jumpTimer>100)
				{
					setJumping(false);
				}
				
				
			}
			
			else if(isStunned)
			{
				stunTimer--;
				if(stunTimer<=0)
					setStun(false, 0);

			}
			else if(isPoisoned)
			{
				poisonTimer--;
				this.drain( 2);
				if(poisonTimer<=0)
				{
					setPoisoned(false,0);
				}
			}
			else if(isDashing)
			{
				dashTimer--;
				drain(2);
				// Starting at 30, dashTimer reaches -1 after 31 updates, and each of those updates
				// drains health.
				if(dashTimer<0)
					setDash(false);
			}
			
		
			// With the charge on, tickAction does not run, so the fighter holds still until
			// actionTimer passes actionLimit. The health check is reached only on ticks before
			// that.
			if(chargingAttack==true)
			{
				
				actionTimer++;
				if(actionTimer>actionLimit)
				{
					setCharge(false,0);
				}
				else if(health<=0)
				{
					reset();
				}
				
			}
			else if(isFrozen==true)
			{
			
				// An ongoing freeze takes this branch only on the tick it ends, since the frozen
				// branch above skips the rest while frozen.
				if(frozenTicks<frozenMoveTicks)
				{
					tickAction();
				}
				
			}
			else
			{
				tickAction();
				
			}
			
			
			if(mode==0)
			{
				
				if(facingRight)
					this.setSpriteFrame(frameTable[actState][frameIndex]+2);
				else
					this.setSpriteFrame(frameTable[actState][frameIndex]);
			
					
			}
			else
			{
				if(chargingAttack)
				{
					this.setSpriteFrame(0);
				}
				else if(actState<frameTable.length)
				{
					
					// Past the end of the row frameIndex wraps to 0 and no frame is set on that
					// tick; the mode 0 branch above does not wrap.
					if(frameIndex>frameTable[actState].length-1)
					{
						frameIndex=0;
					}
					else
					{
						this.setSpriteFrame(frameTable[actState][frameIndex]);
					}
				}
				
				// In stage phase 0 this overrides whatever frame was chosen above.
				if(kind==48)
				{
				if(stage.phase==0)
				{
					this.setSpriteFrame(9);
				}
				}
				
			}
			
			renderer.setFacingRight(facingRight);
		}
		
	}

	/**
	 * The argument is passed to setSide, not stored as a state: actState always becomes 1 here and
	 * frameIndex restarts, so startWalk((byte)0) means "state 1, facing right".
	 */
	public void startWalk(byte newSide)
	{
		actState=1;
		this.setSide(newSide);
		if(kind==54)
		{
			// attackDelay is set here per kind; kind 53's value shrinks as stageId grows.
			attackDelay=120;
		}
		else if(kind==55)
		{
			attackDelay=MMain.randomInt(10)+30;
		}
		else if((kind==70)||(kind==73)||(kind==74)||(kind==75)||(kind==76)||(kind==79)||(kind==83))
		{
			attackDelay=MMain.randomInt(10)+10;
		}
		else if(kind==53)
		{
		
			// stageId 50 gives 10; stageId 150 or more gives 0 or less.
			attackDelay=15-stage.stageId/10;
		}
		else if((kind==51) || (kind==68))
		{
			attackDelay=10;
		}
		else if(kind==80)
		{
			attackDelay=MMain.randomInt(3)+3;
		}
		else if(kind==49)
		{
			// Kinds 49, 65 and 66 get a fresh speed of 50 plus a roll and a random verticalSpeed
			// instead of an attackDelay.
			this.speed=MMain.randomInt(10)+50;
			this.verticalSpeed=MMain.randomInt(8)-3;
		}
		else if((kind==65) || (kind==66))
		{
			this.speed=MMain.randomInt(10)+50;
			this.verticalSpeed=MMain.randomInt(8)-3;
		}
		else if(kind==84)
		{
			GameScene.soundPlayer.playSoundAtStreamVolume(68, false);
		}
		
		frameIndex=0;
	}
	
	public void setSpriteFrame(int f)
	{
		renderer.setCurrentFrame(f);
	}
	
	public void setDash(boolean on)
	{
		if(on)
		{
			
			if((kind==78) || (this.statusEffect==1))
				return;
			// A shield, mode 2, a freeze or a dash already running blocks a new dash.
			if((isShielded) || (mode==2) || (isFrozen) || (isDashing)) return;
			// Setting invincibleTimer to -1 ends any invincibility on the next update and keeps
			// setStun's invincibleTimer check passing.
			this.invincibleTimer=-1;
			isDashing=true;
			statusEffect=6;
			isActing=true;
			int t_diff=MMain.randomInt(3);
			// t_diff of 0, 1 or 2 gives a dashTimer of 30, 35 or 40 and a speed 2, 3 or 4 above
			// identity(stats[4]).
			dashTimer=30+t_diff*5;
			this.speed=GameView.identity(stats[4])+2+t_diff;
			// For kinds below 21, a t_diff of 0 idles during the dash and other rolls walk toward
			// side 1.
			if(kind<21)
			{
				if(t_diff==0)
				enterIdle();
				else
				startWalk((byte)1);
			}
			GameScene.soundPlayer.playSoundAtStreamVolume(10, false);
		}
		else
		{
			isDashing=false;
			dashTimer=0;
			statusEffect=-1;
			isActing=false;
			// speed is restored from stats[4] directly here, while setJumping(false) passes it
			// through GameView.identity.
			this.speed=stats[4];
			if(kind<21)
			{
				startWalk((byte)0);
			}			
			else
			{
				startWalk((byte)1);
			}
				
		}
	}
	public void setCharge(boolean on,int time)
	{
		
		if(on)
		{
			int t_rand=MMain.randomInt(3);
			
			// A charge cannot start during a jump, dash-free charge, stun, freeze or mode 2, nor
			// for kinds 16, 56 and 78.
			if((statusEffect==1) || (statusEffect==5)  || (statusEffect==3) || isStunned)
			{
				return;
			}
			
			if((this.isFrozen) || (mode==2))
				return;
			
			if((kind==16) || (kind==56)|| (kind==78))
				return;

			// For a boss only one attempt in three starts a charge, and that one always gets
			// t_rand 0.
			if(isBoss)
			{
				if(t_rand>0)
					return;
			}
			

		
			chargingAttack=true;
			statusEffect=5;
			isActing=true;
			actionTimer=1;
			// For non-bosses, time 20 gives a limit of 20, 24 or 28. Counting from 1, a limit of
			// 20 ends the charge after 20 updates.
			actionLimit=time+t_rand*4;
			
			this.enterIdle();
			
		}
		else
		{
			chargingAttack=false;
			statusEffect=-1;
			isActing=false;
			actionTimer=0;
			enterIdle();
		}
		
		
	}
	
	
	/**
	 * effects[0] and effects[1] are always made; effects[2] exists only when stats[14] is not
	 * negative, and walking, kind 49, 65 and 66 attacks, and kinds 18 and 19 index it.
	 */
	public void loadEffects() {
		if(stats[14]>=0)
		{
			effectCount=3;
		}
		else 
			effectCount=2;
		effects=new SpriteEffect2[effectCount];
		frames=MMain.createSpriteOffset("ef13");
		stage.addAnimator(frames, 0, false, false, 80);
		effects[0]=new SpriteEffect2(stage,stage.animations[stage.animatorCount-1],(byte)13);
		frames=MMain.createSpriteOffset("ef6");
		stage.addAnimator(frames, 0, false, false, 250);
		effects[1]=new SpriteEffect2(stage,stage.animations[stage.animatorCount-1],(byte)13);
		
		if(stats[14]>=0)
		{
			frames=MMain.createCenteredSprite(GameResources.effectFiles[stats[14]]);
		
				for(int i = 0; i < 1; i++) {
					stage.addAnimator(frames, 0, false, false, 30);
					effects[2]= new SpriteEffect2(stage, stage.animations[stage.animatorCount-1], stats[14]);
					
				}
			
		}
		
	}
	public void setX(int x) 
	{
		posX=x;
		renderer.setPosX(x);
	}

	/**
	 * Stores the flag and passes it to the renderer.
	 */
	public void setVisible(boolean newVisible) 			// Displays/hides the sprite
	{
		visible=newVisible;
		renderer.setVisible(newVisible);
	}
	public void setStun(boolean on, int time) {
		if(on)
		{
			// Bosses, subType 1, statusEffect 1, a charge, a freeze and a positive invincibleTimer
			// all block a stun, and an already stunned fighter keeps its old timer.
			if( (isStunned==false) && (this.chargingAttack==false) && (this.isFrozen == false)  &&  (this.invincibleTimer <= 0) )
			{
				if( (this.statusEffect==1) || (subType==1))
					return;
				if(this.isBoss)
					return;
				// Any shield is dropped before the stun takes hold; setFrozen and setPoisoned do
				// the same.
				this.setShield(false, 0);
				// Times are given in units of 15 updates, so time 2 stuns for 30 updates;
				// setPoisoned and setFrozen use the same scale.
				stunTimer=time*15;
				isStunned=true;
				renderer.setTint(true, 0xFF28F5FD, 50);
			}
		}
		else
		{
			stunTimer=0;
			isStunned=false;
			stunRecover=0;
			renderer.setTint(false,-1,0);
		}
	}
	public void spawnDust() {
		// Kind 84 is also what this spawns, so a kind 84 fighter never spawns another; kinds below
		// 21 spawn it as an actor and others as a monster.
		if((kind==78) || (kind==84) || (this.statusEffect==1) || (isShielded == true) || (mode==2) )
			return;
		if((mode==6) || (subType==6))
			return;
	
		if(kind<21)
			stage.spawnActor((byte) 84, (byte)-1, (getX()), getY());
		else 
			stage.spawnMonster((byte) 84, -1, (getX()), getY());
		stage.launchEffect( (getX()), GameConstants.groundY, (byte)2);
	}
	public void setFrozen(boolean on, int time) {
		if(on)
		{
			// A stun, a charge, statusEffect 1 or subType 1 blocks a freeze; bosses are not
			// excluded here as they are in setStun.
			if((isFrozen==true) || (isStunned)||(this.chargingAttack) )
				return;
			if(statusEffect==1)
				return;
			if(this.subType ==1)
				return;
			this.setShield(false, 0);
			frozenDuration=time*15;
			isFrozen =true;
			frozenTicks=1;
			// tickAction still runs only while frozenTicks is below this value.
			frozenMoveTicks=MMain.randomInt(5)+10;
			
			renderer.setTint(true, 0xFFBBFDFC, 25);
			
		}
		else
		{
			isFrozen =false;
			frozenTicks=0;
			renderer.setTint(false,-1,0);
		}
		
	}
	public void setY(int y) {
		
		posY=y;
	
		this.renderer.setPosY(y);
		
	}
	/**
	 * Position is read back from the renderer, and moveX and moveY move only the renderer. posX
	 * and posY therefore keep the last set value after any movement.
	 */
	public int getX() {
		
		return renderer.getPosX();
	}
	/**
	 * Poison drains health each update but never kills, since drain skips when health is not above
	 * the amount.
	 */
	public void setPoisoned(boolean on, int time) {
		if(on)
		{
			if((kind==78) || (this.statusEffect==1))
				return;
			if((mode==2) ) return;
			if((isPoisoned) ) return;
			statusEffect=7;
			
			this.setShield(false, 0);
			poisonTimer=time*15;
			isPoisoned =true;
			
			renderer.setTint(true, 0xFF59B933, 25);
			
		}
		else
		{
			isPoisoned =false;
			poisonTimer=0;
			statusEffect=-1;
			renderer.setTint(false,-1,0);
		}
	}
	public int getY() {
		
		return renderer.getPosY();
	}
	public void moveY(int dy) {
		renderer.movePosY(dy);
	}
	public void enterIdle() {
		actState=0;
		frameIndex=0;
		// Kinds 49, 65 and 66 pick a new drift each time they idle, steering down near the top (y
		// below 20) and up once below unitBaseY.
		int maxState=GameDataTables.characterAnimations[kind][0].length;
		if(kind== 49)
		{
			this.attackDelay=MMain.randomInt(5)+10;
			this.speed=MMain.randomInt(5)-2;
			if(this.getY()<20)
				this.verticalSpeed= MMain.randomInt(4);
			else if(this.getY()>GameView.unitBaseY)
				this.verticalSpeed= -MMain.randomInt(4);
			else this.verticalSpeed=MMain.randomInt(7)-3;
		}
		else if((kind==65) || (kind==66))
		{
			this.attackDelay=MMain.randomInt(5)+10;
			this.speed=MMain.randomInt(10)-5;
			if(this.getY()<20)
				this.verticalSpeed= MMain.randomInt(4)  *2;
			else if(this.getY()>GameView.unitBaseY)
				this.verticalSpeed= -MMain.randomInt(4) *2;
			else this.verticalSpeed=MMain.randomInt(10)-5;
		}
		else if(kind==52)
		{
				int t_rand=MMain.randomInt(5);
				this.attackDelay=t_rand +20 ;
				// Kind 52 faces side 1 within 240 of the right screen edge; elsewhere the parity
				// of t_rand picks its side.
				if(getX()> MMain.screenWidth - 240)
				{
					setSide((byte) 1);
				}
				else 
				{	
					this.setSide((byte) (t_rand%2));
				}
				
		}
		else if( kind==50)
		{
			// Kind 50 idles at frame 8 or 10.
			frameIndex=MMain.randomInt(2)*2+8;
		}
		
	}
	public void heal(int amount) {
	
		// Health is clamped to maxHealth, so healing a full fighter only launches the effect.
		this.health +=amount;
		if(health> this.maxHealth)
			health=this.maxHealth;
		isActing=true;
		idleCount=0;
		
		int t_x=MMain.randomInt(5);
		int t_y=MMain.randomInt(5);

		stage.launchEffect(t_x * 25 + (getX() - 50), getY() - bodyHeight/2 - t_y * 10, (byte)0);
	}
	public void enterAttack() {
		// Repeated calls while already attacking change nothing, so frames do not restart.
		if(actState!=2)
		{
			actState=2;
			// savedDamage keeps the baseDamage the attack began with.
			savedDamage=baseDamage;
			frameIndex=0;
			if(isStunned)
				stunRecover=10;
			if((kind==18) ||(kind==19) )
			{
				effects[2].launchTyped(getX(), getY()-bodyHeight-50, (byte) 0);
			}
			else if(kind==49)
			{
				speed=10;
				frameCounter=0;
			}
			else if(kind==65)
			{
				int t_rand=MMain.randomInt(5);
				speed=t_rand*10;
				verticalSpeed=t_rand*2 +10;
				frameCounter=0;
			}
			else if(kind==66)
			{
				speed=MMain.randomInt(5)*2  +5;
				verticalSpeed=20;
				frameCounter=0;
			}
			else if((kind==6) || (kind==7) || (kind==19) )
			{
				// Kinds 6, 7 and 19 always turn to side 0 to attack.
				setSide((byte)0);
			}
				
		}
		
	}
	
	public void drain(int amt)
	{
		// When health is not above t_amt nothing is taken, so drain alone cannot bring health to
		// 0.
		int t_amt=MMain.scaleValue(maxHealth, amt, 100);
		if(health>t_amt)
		{
			health-=t_amt;
		}
			
	}
	public void enterSpecial()
	{
		this.actState=3;
		frameIndex=0;
		if((kind==48) || (kind==67))
		{
			GameScene.soundPlayer.playSoundAtStreamVolume(25, false);
		}

	}
	

	// Stores the hit in the first free hit slot: age, amount and x position
	public void recordHit(int amount) {
		// When all three slots are in use the hit is not recorded.
		for(int i=0;i<3;i++)
		{
			if(recentHits[i][0]==0)
			{
				recentHits[i][0]=1;
				recentHits[i][1]=amount;
				recentHits[i][2]=getX();
				break;
			}
		}
	}
	public void enterHop() {
		
		actState=6;
		actionTimer=0;
		frameIndex=0;
		moveList=GameDataTables.hopSteps[MMain.randomInt(3)];

		int t_id=MMain.randomInt(5);
		
		// Rolls 0, 2 and 4 give side 1 and rolls 1 and 3 give side 0. side is set directly, so
		// facingRight and the renderer keep their old facing.
		if(t_id % 2 ==0)
			side=1;
		else side=0;
		speedBonus=t_id;
	
	}
	public void spawnDebris(int count) {
		int slot;
		for(int j=0;j<count;j++)
		{
			// A slot already active is skipped, so fewer than count pieces may start.
			slot=MMain.randomInt(5)%3;
			if(debris[slot].active==false)
			{
				debris[slot].start(this.getX(), this.getY() - 20, (byte) 0, (byte) j);
				debris[slot].setFrameIndex((byte) slot);
			}
		}
	}
	public void tryDodge() {
		if(this.chargingAttack)
			return;
		// A fighter already in state 1 does not dodge.
		if(actState==1)
				return;
		int t_time=MMain.randomInt(2)+3;
		if(kind<21)
		{
			startWalk((byte)1);
			attackDelay=t_time*2;
		}
		else if(isBoss)
		{
			// A boss retreats to side 0 only while its x plus cameraOffset is below five thirds of
			// screenWidth; a width of 900 gives a limit of 1500.
			if(getX()+stage.cameraOffset<  ( MMain.screenWidth * 2 - MMain.screenWidth/3) )
			{
				startWalk((byte)0);
				if((kind==42) || (kind==81))
				{
					attackDelay=t_time;
				}
			}
		}
		else
		{
			if(getX()+stage.cameraOffset< ( stage.rightLimit))
			{
				startWalk((byte)0);
				attackDelay=t_time*2;
			}
			
		}
	}
	public void setSpeed(int i) {
		speed=i;
	}
	public void resetAction() {
		isInvincible=false;
		// Kinds 16 and 17 clear stage.heroType as they leave.
		if((kind==16) || (kind==17))
			stage.heroType=-1;
		
		// As hitAlly it is hidden before reset so it leaves the screen with its parts.
		if(stage.hitAlly==this)
			stage.hitAlly.setVisible(false);

		reset();
	}
	public void enterRage() {
		specialUsed=true;
		// Rage sets speed 5 above stats[4] and marks specialUsed, which also stops kind 77's
		// first-hit reaction.
		speed=stats[4] + 5;
	}
	/**
	 * Runs once per update unless a freeze has reached frozenMoveTicks; each
	 * state moves the fighter by speed and verticalSpeed.
	 */
	public void tickAction() {
		frameCounter++;
		if(kind==46)
		{
			// Kind 46 shows help 14 when frameCounter reaches 850, 1850, 2850 and so on.
			if(850==(frameCounter%1000))
				GameView.setKingHelp(14);
		}
	
		switch(actState)
		{
			case 0:
				if( (kind==49) || (kind==65) || (kind==66))
				{
					// In state 0 these kinds drift by speed and verticalSpeed until attackDelay
					// drops below 0, then idle again for a new drift.
					this.moveX(speed);
					this.moveY(verticalSpeed);
					attackDelay--;
					if(attackDelay<0)
					{
						enterIdle();
					}
				}
				else if(kind==52)
				{
					if(side==0)
					{
						this.moveX(2);
					}
					else
					{
						this.moveX(-2);
					}
					attackDelay--;
					if(attackDelay<0)
					{
						enterIdle();
					}
				}
				break;
			case 1:
				if(side==0)
				{
					// Facing side 0 moves only in stage phases 2 and 3; side 1 below moves only in
					// mode 2.
					if( (stage.phase==2) || (stage.phase==3) )
					{
						if(   (57<=kind ) && (kind<=60)  )
						{
							this.moveY(speed);
						}
						else if(mode==2 && kind!=84)
						{
							if(frameIndex==1 )
								this.moveX(speed);
						}
						else if(frameIndex>0)
						this.moveX(speed);
					}
				}
				else if(side==1)
				{
					if(stage.phase==2)
					{
						if( (mode==2) && (kind!=84) )
						{
							if(frameIndex==1 )
								this.moveX((-speed));
						}
						else if( (kind==6) || (kind==7) || (kind==19) )
						{
							// Kinds 6, 7 and 19 walk left at double speed.
							this.moveX((-speed*2));
						}
						else if(kind==71)
						{
							// Kind 71 drops 20 per update while moving left 5 until it nears the
							// ground, then walks left at its speed.
							if(getY()<GameConstants.groundY -(GameView.identity(20)))
							{
								this.moveX((-5));
								this.moveY((20));
							}
							else
							{
								this.moveX((-speed));
							}
							
						}
						else this.moveX((-speed));
					}
				
				}
				// When stats[14] is 0, a trail launches every fifth update 15 behind the fighter's
				// facing.
				if(this.stats[14]==0)
				{
					if(frameCounter%5==0)
					{
						if(this.facingRight)
							effects[2].launchTyped(this.getX()-GameView.identity(15) ,getY()-GameView.identity(10) , (byte) 0);
						else
							effects[2].launchTyped(this.getX()+GameView.identity(15) ,getY()-GameView.identity(10) , (byte) 0);
					}
				}
				break;
			case 2:
				if(kind==49)
				{
					// frameCounter restarts at 0 in enterAttack, so kind 49 dives steeper each
					// update: left by 2*frameCounter and down by frameCounter until it nears two
					// thirds of the screen height.
					if(this.getY()<(MMain.screenHeight /3 * 2 ) - (GameView.identity(30)))
					{
						this.moveX(-frameCounter*2);
						this.moveY(frameCounter);
					}
					else
					{
						this.moveX(-(speed + frameCounter/2 ));
					}
					if(frameCounter%3==0)
					{
						effects[2].launchTyped(this.getX() ,getY() , (byte) 0);
					}
					
					
					
				}
				else if(kind==66 || kind==65)
				{
					this.moveX(-speed);
					this.moveY(verticalSpeed);
					if(frameCounter%3==0)
					{
						effects[2].launchTyped(this.getX() ,getY() , (byte) 0);
					}
					
				}
				break;
			case 5:
				// State 5 moves at double speed toward the fighter's side.
				if(this.side==0)
				{
					this.moveX(speed*2);
				}
				else if(this.side==1)
				{
					this.moveX(-speed*2);
				}
				break;
			case 6:
				if(this.side == 0)
				{
					this.moveX(speed+speedBonus);
				}
				else if(side ==1)
				{
					this.moveX(-speed-speedBonus);
				}
				// moveList must have an entry for every frameIndex reached while actState is 6;
				// enterHop sets it.
				this.moveY(this.moveList[frameIndex]);
				break;
			case 7:
				// State 7 holds frame 0 on every update.
				frameIndex=0;
				break;
			case 8:
			
				actionTimer++;
				if(actionTimer>100)
					enterIdle();
				break;
			default:
				break;
				
		}
	}
	
	public void release() {
		// effects becomes null here, so reset and takeHit cannot run on this fighter afterwards.
		effects=null;
		if(missiles!=null)
		{
			// Missiles are released before the bitmaps are recycled, and the array slots are
			// nulled.
			for(int i = 0; i < missileCount; i++)
			{
				if(missiles[i]!=null)
					missiles[i].release();
				missiles[i]=null;
			}
				
		
		}
		if(bitmaps!=null)
		{
			for(int i = 0; i <bitmaps.length; i++)
			{
				if(bitmaps[i]!=null)
					bitmaps[i].recycle();
				bitmaps[i]=null;
			}
			bitmaps=null;
				
		
		}
		if(shadow!=null)
			shadow.recycle();
		shadow=null;
		System.gc();
	}
	public void moveX(int move)
	{
		// Stunned movement is halved with integer division, so 7 becomes 3 and -7 becomes -3.
		if(isStunned)
		{
			renderer.movePosX(move/2);
		}
		else renderer.movePosX(move);
	}
	// Three recent hits: age, amount and x position
	final int[][] recentHits = new int[3][3];
	
}
