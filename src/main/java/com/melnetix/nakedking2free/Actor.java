/*
 * Runs one shot, falling object or mine that a GameScene steps once per tick. The constructor
 * reads a byte data row for the kind (actionType), speed, damage, offsets, target side, sound and
 * effect images. spawn resets the state and places the sprite relative to a launch point. update
 * moves it, asks the engine for hits through findTargetInRange, and deactivates it on a hit or
 * when it reaches the ground. Position is held both in posX/posY and in the SpriteAnimator, and
 * moveX/moveY change both together.
 */
package com.melnetix.nakedking2free;

import android.graphics.Bitmap;

public class Actor {
	final static int frameTable[] = { 2, 3, 4, 4, 2, 2, 2, 2, 
		2, 2, 2, 3, 4, 4, 2, 2, 2, 2, 2, 2, 2, 3, 4, 4, 2, 2,
		2, 2, 2, 2 }; 
	byte actionType;
	GameScene engine;
	SpriteAnimator sprite;
	byte mode,hitEffect;
	int subType;
	int speed;
	Frame frames[];
	int posX,posY,wait,step,phase,delay;
	int damage;
	Bitmap image;
	byte data[];
	int[] arcSteps;
	int stamina;
	byte targetSide;
	int tick;
	int soundId;
	int reserve;
	boolean active;
	boolean facingRight;
	int moveStep;
	int lifeTime;
	int hitCount;
	int totalTime;
	int fuseTicks;
	int effectCount;
	/**
	 * Trail copies fill slots 0..2 when data[4] is zero or more, and the impact effect takes the
	 * last slot when data[9] is. With both set the array has 4 slots and the impact is at index 3;
	 * with only an impact it has 1 slot.
	 */
	SpriteEffect2 effects[]=null;
	int impactImageId,trailImageId;
	SpriteEffect particles[];
	int stage;
	/**
	 * Sets only the sprite, the data row and four particle slots, leaving engine, arcSteps and
	 * effects unset.
	 */
	public Actor(SpriteAnimator anim,Bitmap particleFrames[],byte unitData[])
	{
		this.sprite=anim;
		this.data=unitData;
		particles=new SpriteEffect[4];
		for (int i=0;i<4;i++)
			particles[i]=new SpriteEffect(particleFrames);
	}
	/**
	 * Data row layout as read here: [0] kind, [1] half speed, [2] default damage, [4] trail image,
	 * [6] x offset, [7] y offset (tripled), [8] target side, [9] impact image, [10] sound or -1,
	 * [11] subtype, [12] hit effect.
	 */
	public Actor(GameScene scene,SpriteAnimator anim,byte unitData[],int arc[],Bitmap particleFrames[],int ownerDamage)
	{
		this.engine=scene;
		this.sprite=anim;
		this.data=unitData;
		this.stage=1;
		this.actionType=unitData[0];
		this.speed=unitData[1]*2;
		this.posX=unitData[6];
		this.posY=unitData[7]*3;
		this.targetSide=unitData[8];
		this.soundId=unitData[10];
		this.subType=unitData[11];
		this.hitEffect=unitData[12];
		this.arcSteps=arc;
		int i;
		// moveStep stays 0 unless arcSteps[0] is positive, adjustSpeed runs, or the kind
		// recomputes it each tick.
		if (arcSteps[0]>0)
			moveStep=arcSteps[0]*2;
		// A positive ownerDamage overrides the damage stored in the data row.
		if (ownerDamage>0)
			this.damage=ownerDamage;
		else
			this.damage=unitData[2];
		effectCount=0;
		this.trailImageId=-1;
		this.impactImageId=-1;
		if (unitData[4]>=0)
		{
			effectCount=3;
			this.trailImageId=unitData[4];		
		}
		if (unitData[9]>=0)
		{
			effectCount++;
			this.impactImageId=unitData[9];
		}
		if (effectCount>0)
		{
			effects=new SpriteEffect2[effectCount];			
			if (trailImageId>=0)
			{
				Bitmap img=scene.getFrame(trailImageId);
				for (i=0;i<3;i++)
					effects[i]=new SpriteEffect2(img,(byte)0);
			}			
			if (impactImageId>=0)
			{
				Bitmap img=scene.getFrame(impactImageId);
				effects[effectCount-1]=new SpriteEffect2(img,(byte)0);			
			}
		}	
		particles=null;
		if (particleFrames!=null)
		{
			particles=new SpriteEffect[4];
			for (i=0;i<4;i++)
				particles[i]=new SpriteEffect(particleFrames);
		}		
	}
	public int getX()
	{
		return sprite.getPosX();
	}
	/**
	 * An index of 0 starts the first idle trail copy, and any other value starts the impact
	 * effect; callers pass findTargetInRange's result or a coordinate as the index.
	 */
	public void launchEffects(int idx)
	{
		if (effects!=null)
		{
			if (idx==0)
			{
				int i;
				for (i=0;i<3;i++)
				if (effects[i]!=null&&!effects[i].alive)
				{
					effects[i].launchTyped(this.getX(), getY(), (byte)0);
					return;
				}			
			}
			else if (impactImageId>=0)
			{
				effects[effectCount-1].launchTyped(this.getX(), getY(), (byte)0);
			}		
		}
	}
	/**
	 * Divides the distance by the tick count time/speed. For example, dist 300, time 60 and speed
	 * 6 give 10 ticks, so moveStep is 30; when time is below speed it falls back to 10.
	 */
	public void adjustSpeed(int dist,int time)
	{
		if (time/speed<=0)
			moveStep=10;
		else
		moveStep=dist/(time/speed);
	}
	public void spawn(int x,int y,boolean rev)
	{
		this.setActive(true);
		this.step=0;
		this.phase=0;
		this.hitCount=0;
		this.fuseTicks=0;
		this.tick=0;
		// The x offset is doubled and the y offset tripled. For example, data[6]=5, data[7]=4 at
		// (100,200) gives (110,212).
		this.posX=data[6]*2+x;
		this.posY=data[7]*3+y;
		sprite.setPosX(posX);
		sprite.setPosY(posY);
		sprite.setCurrentFrame(0);
		this.facingRight=rev;
		// Type 3 is excluded here because it plays soundId itself while y is within 0..30.
		if (soundId!=-1&&actionType!=3)
			engine.soundPlayer.playSoundEffect(soundId,MMain.volumeAtX(x));
		if (actionType==13)
		{
			this.speed=1;
			moveStep=5+MMain.randomInt(5)*2;
		}
	}
	public void setActive(boolean on)
	{
		this.sprite.visible=on;
		this.active=on;
	}
	public int getY()
	{
		return this.sprite.getPosY();
	}
	public void moveX(int dx)
	{
		this.posX+=dx;
		sprite.movePosX(dx);
	}
	/**
	 * Each tick runs the kind's branch first, then the horizontal move by speed in the facing
	 * direction, then the trail.
	 */
	public void update()
	{
		int x;
		// step stops at the last index, so arcSteps[step] stays in range for types 10 and 1.
		if (step<arcSteps.length-1)
			step++;
		tick++;
		sprite.setCurrentFrame(phase);
		sprite.setFacingRight(facingRight);
		if (actionType==0||actionType==7)
		{
			byte pow=targetSide;
			if (subType==34)
				pow+=2;
			// This is a small 20 by 150 contact probe; subtype 34 shifts the side value by 2, like
			// the area blasts below.
			int ret=engine.findTargetInRange(null, this, 20, 150, pow,this.damage);
			if (ret!=-1)
			{
				launchEffects(ret);
				this.setActive(false);
				if (actionType==7)
				{
					// Kind 7 also knocks the struck fighter into a jump unless its mode is 2.
					Fighter f=(targetSide==0)?engine.hitMonster:engine.hitAlly;
					if (f!=null&&f.mode!=2)
					{
						f.setJumping(true);
					}
				}
				if (subType==28||subType==15||subType==34||subType==38)
					engine.soundPlayer.playSoundEffect(23,MMain.volumeAtX(this.getX()));
			}
		}
		else if (actionType==9)
		{
			this.moveY(moveStep);
			int ret=engine.findTargetInRange(null, this,40, 100, targetSide,this.damage);
			if (ret!=-1)
			{
				launchEffects(ret);
				this.setActive(false);
				// A hit ally with kind below 17 is knocked into a jump.
				if (engine.hitAlly!=null&&engine.hitAlly.kind<17)
				{
					engine.hitAlly.setJumping(true);
				}
			}
			else if (this.getY()>=GameConstants.groundY) 
			{
				this.setActive(false);
			}				
		}		
		else if (actionType==6||actionType==14)
		{
			this.moveY(moveStep);
			int dst=40;
			// On the ground the blast radius is dst (100 for subtype 0x1a, else 40) and the shot
			// always ends; in the air only a 20-wide contact ends it.
			if (subType==0x1a)
				dst=100;
			if (this.getY()>GameConstants.groundY) {
				if (actionType==14)
				{
					spawnParticles(4);
				}
				engine.findTargetInRange(null, this, dst, 100, targetSide,this.damage);
				this.setActive(false);		
				if (subType!=16)
				engine.soundPlayer.playSoundEffect(23,MMain.volumeAtX(this.getX()));				
			}
			else
			{
				int ret=engine.findTargetInRange(null, this,20, 100, targetSide,this.damage);
				if (ret!=-1)
				{
					if (actionType==14)
					{
						spawnParticles(4);
					}					
					this.setActive(false);
				}				
			}			
		}
		else if (actionType==2)
		{
			// Kind 2 pierces: it keeps flying after each hit and only counts it.
			int ret=engine.findTargetInRange(null, this,100, 100, targetSide,this.damage);
			if (ret!=-1)
			{				
				hitCount++;
				//A hitAlly in mode 2 (a tank) ends the shot at once.
				if (targetSide==1&&engine.hitAlly!=null&&engine.hitAlly.mode==2)
					hitCount=5;	
				engine.soundPlayer.playSoundEffect(23,MMain.volumeAtX(this.getX()));					
			}
			// Hit limit: 3 for subtypes 0xf and 0x21, 2 for 0x2e, otherwise 4. For 0x2e the first
			// line yields 4 and the second overwrites it with 2.
			x=(subType==0xf||subType==0x21)?3:4;
			x=(subType==0x2e)?2:x;
			// Crossing left of playerCastleX ends the shot whether or not it hit.
			if (getX()<engine.playerCastleX)
				this.setActive(false);
			else if (hitCount>=x)
				this.setActive(false);
			if (subType==0xf)
				engine.fireRing(getX(), getY()+50,(byte)4,1.2f);
			else if (subType==0x20||subType==0x2e)
			{
				//Nothing
			}			
			else
				engine.fireRing(getX(), getY(),(byte)4,0.8f);
		}
		else if (actionType==4)
		{
			// fuseTicks 0 means armed. The trigger probe passes damage 0, and the full damage is
			// used only for the blast.
			if (fuseTicks==0)
			{
				byte pw=(byte)(targetSide+2);
				if (engine.findTargetInRange(null, this,40, 100, pw,0)!=-1)
					fuseTicks=1;				
			}
			else
			{
				// This shakes x by +1 when fuseTicks is odd and -1 when it is even, so the
				// sprite jitters in place until the count reaches 20.
				this.moveX(((fuseTicks%2)*2-1));
				fuseTicks++;				
				if (fuseTicks>=20)
				{
					byte pw=(byte)(targetSide+2);
					engine.findTargetInRange(null, this, 100, 100, pw,this.damage);
					spawnParticles(4);
					launchEffects(1);
					// Vibration is damage/20 capped at 3. For example, damage 45 gives 2 and damage
					// 90 gives 3.
					x=(damage/20>3)?3:damage/20;
					engine.setVib((byte)x);
					engine.impactCount++;
					this.setActive(false);
					engine.soundPlayer.playSoundEffect(23,MMain.volumeAtX(this.getX()));
					engine.fireRing(this.getX(), GameConstants.groundY,(byte)0,1.2f);
					engine.launchEffect(this.getX(),GameConstants.groundY, (byte)1);
					fuseTicks=0;
				}
			}			
		}
		else if (actionType==12)
		{
			// Same fuse scheme as kind 4, but with a 50-wide trigger, a 15-tick fuse, no
			// impactCount and a ring of type 1.
			if (fuseTicks==0)
			{
				byte pw=(byte)(targetSide+2);
				if (engine.findTargetInRange(null, this,50,100, pw,0)!=-1)
					fuseTicks=1;				
			}
			else
			{
				this.moveX(((fuseTicks%2)*2-1));
				fuseTicks++;				
				if (fuseTicks>=15)
				{
					byte pw=(byte)(targetSide+2);
					engine.findTargetInRange(null, this, 100, 100, pw,this.damage);
					spawnParticles(4);
					launchEffects(1);
					x=(damage/20>3)?3:damage/20;
					engine.setVib((byte)x);
					this.setActive(false);
					engine.soundPlayer.playSoundEffect(23,MMain.volumeAtX(this.getX()));
					engine.fireRing(this.getX(), GameConstants.groundY,(byte)1,1.5f);
					fuseTicks=0;
				}
			}			
		}		
		else if (actionType==5)
		{
			// Kind 5 falls until the ground, then blasts a wide 200 by 200 area with full shake.
			this.moveY(moveStep);
			if (this.getY()>=GameConstants.groundY)
			{
				byte pw=(byte)(targetSide+2);
				engine.findTargetInRange(null, this,200, 200, pw,this.damage);
				spawnParticles(4);
				engine.setVib((byte)3);
				this.setActive(false);				
				engine.soundPlayer.playSoundEffect(35,MMain.volumeAtX(this.getX()));
				engine.fireRing(this.getX(), GameConstants.groundY,(byte)3,0.7f);
				engine.launchEffect(this.getX(), GameConstants.groundY,(byte)1);				
				engine.launchEffect(this.getX(), GameConstants.groundY,(byte)0);				
			}			
		}
		else if (actionType==13)
		{
			// speed also drives the horizontal move, so the shot speeds up sideways. From 1 after
			// spawn it goes 6, 11, … 76, then 81, where it stops because 81 is not below 80.
			if (speed<80)
				speed+=5;
			this.moveY(moveStep);
			if (this.getY()>GameConstants.groundY)
			{
				engine.findTargetInRange(null, this, 100, 100, (byte)(targetSide+2),this.damage);
				// getX()%3*10 varies the ring's y by 0, 10 or 20 depending on x.
				engine.fireRing(this.getX(), GameConstants.groundY+this.getX()%3*10,(byte)0,1.0f);
				engine.launchEffect(this.getX(), GameConstants.groundY,(byte)0);
				spawnParticles(4);
				engine.soundPlayer.playSoundEffect(23,MMain.volumeAtX(this.getX()));
				this.setActive(false);				
			}
			else
			{
				int ret=engine.findTargetInRange(null, this, 20, 150, (byte)(targetSide+2),this.damage);
				if (ret!=-1)
				{
					engine.soundPlayer.playSoundEffect(23,MMain.volumeAtX(this.getX()));
					spawnParticles(4);
					launchEffects(1);
					this.setActive(false);				
				}									
			}			
		}	
		else if (actionType==10)
		{
			// Kind 10 reads its vertical step from arcSteps each tick and, on landing, calls
			// spawnMonster at a slightly jittered ground y.
			int idx=arcSteps[step];
			moveStep=GameView.identity(idx);
			this.moveY(moveStep);
			if (this.getY()>=GameConstants.groundY)
			{
				engine.spawnMonster((byte)50,34,this.getX(),GameConstants.groundY+MMain.randomInt(5)*5);
				engine.soundPlayer.playSoundEffect(16,MMain.volumeAtX(this.getX()));
				this.setActive(false);				
			}
		}
		else if (actionType==1)
		{
			// Kind 1 follows arcSteps as a per-tick vertical velocity profile, doubled.
			moveStep=arcSteps[step]*2;
			this.moveY(moveStep);
			if (this.getY()>=GameConstants.groundY)
			{
				byte pw=(byte)(targetSide+2);
				engine.findTargetInRange(null, this, 80, 100, pw,this.damage);
				spawnParticles(4);
				launchEffects(1);
				this.setActive(false);		
				x=(damage/20>3)?3:damage/20;
				engine.setVib((byte)x);		
				engine.fireRing(this.getX(), GameConstants.groundY+this.getX()%3*10,(byte)0,1.0f);
				engine.launchEffect(this.getX(), GameConstants.groundY,(byte)0);
				engine.soundPlayer.playSoundEffect(23,MMain.volumeAtX(this.getX()));
						
			}			
		}		
		else if (actionType==8)
		{
			// Kind 8 sinks 5 per tick and detonates 50 above the ground.
			this.moveY(5);
			if (this.getY()>=GameConstants.groundY-50)
			{
				engine.findTargetInRange(null, this, 150, 200, (byte)(targetSide+2),
						this.damage);
				spawnParticles(4);
				// The x coordinate is the index, so any x other than 0 selects the impact effect.
				launchEffects(this.getX());
				engine.impactCount++;
				engine.setVib((byte)4);	
				this.setActive(false);				
				engine.soundPlayer.playSoundEffect(35,MMain.volumeAtX(this.getX()));
				engine.fireRing(this.getX(), GameConstants.groundY,(byte)3,1);
				engine.launchEffect(this.getX(), GameConstants.groundY,(byte)1);
			}		
		}
		else if (actionType==3||actionType==11)
		{
			this.moveY(moveStep);
			// Kinds 3 and 11 detonate 20 below the ground; they differ only in the ring type.
			if (this.getY()>GameConstants.groundY+20)
			{
				engine.findTargetInRange(null, this, 60, 60, (byte)(targetSide+2),this.damage);
				spawnParticles(4);
				engine.setVib((byte)2);	
				this.setActive(false);		
				engine.soundPlayer.playSoundEffect(23,MMain.volumeAtX(this.getX()));
				if (actionType==3)
					engine.fireRing(this.getX(), GameConstants.groundY+this.getX()%3*20,(byte)0,1.0f);
				else
					engine.fireRing(this.getX(), GameConstants.groundY+this.getX()%3*20,(byte)1,1.0f);
			}
			else
			{
				if (this.getY()>=0&&this.getY()<=30)
							engine.soundPlayer.playSoundEffect(soundId,MMain.volumeAtX(this.getX()));
				int ret=engine.findTargetInRange(null, this, 40, 100, (byte)(targetSide+2),this.damage);
				if (ret!=-1)
				{
					spawnParticles(4);
					this.setActive(false);				
					
				}	
			}		
		}
		// This runs after every branch, including on the tick a shot was deactivated.
		if (facingRight)
			moveX(speed);
		else
			moveX(-speed);
		if (effects!=null&&trailImageId>=0)
		{
			// step stops at the last arcSteps index, so step%3 then stays fixed: with 10 entries
			// step caps at 9, and the trail launches every tick from then on.
			if (step%3==0)
				launchEffects(0);			
		}		
	}
	public void moveY(int dy)
	{
		posY+=dy;
		sprite.movePosY(dy);
	}
	public void release()
	{
		if (effects!=null)
			effects=null;
		if (particles!=null)
			particles=null;
		System.gc();
	}
	/**
	 * Sets speed to ticks per arc step, with integer division. For example, t=120 with 30 steps
	 * gives 4.
	 */
	public void setTotalTime(int t)
	{
		totalTime=t;
		speed=totalTime/arcSteps.length;		
	}
	public void spawnParticles(int n)
	{
		if (particles!=null)
		{
		for (int i=0;i<n;i++)
		{
			// Each try picks a random slot and skips it if it is busy, so fewer than n particles
			// may start.
			int x=MMain.randomInt(5)%4;
			if (!particles[x].active)
			{
				particles[x].start(sprite.getPosX(), sprite.getPosY(),
					(byte)2,(byte)(i));
				particles[x].setFrameIndex((byte)x);
			}
		}
		}		
	}
}
