/*
 * Runs a raycast first-person shooter on a GameCanvas in fixed point, with 1024 units per map
 * tile. startGame launches a thread whose run method loads assets and builds the level with
 * initLevel. Each frame it then calls handleInput, checkPickups, an occasional spawnEnemy,
 * castRays, updateCombat, updateAnimations and render, until running is cleared. Each entity is
 * one row of entities plus parallel flag arrays. castRays fills the int framebuffer and refreshes
 * entity angles, distances and sight flags, which combat, depth sorting and sprite drawing read
 * afterwards. render blits the framebuffer, draws overlays and the HUD, and hands control to other
 * midlet screens when play ends.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Implements Runnable so the canvas itself is the body of gameThread. Game state lives in this
 * instance, while the screen geometry and images are static fields shared by every instance.
 */
public final class GameScreen extends GameCanvas implements Runnable {

	 private Graphics graphics;
	 /**
	  * One generator drives spawn timing, the spawn tile and enemy type, and the per-frame chance
	  * that an attacking enemy hits the player.
	  */
	 private Random random= new Random();
	 
	 /**
	  * Created anew by each startGame call and set to null again in hideNotify.
	  */
	 public Thread gameThread;     
	 /**
	  * Sampled once per loop pass. render compares timeNow against timeStart to reset timeStart
	  * every 500 ms while health is above zero.
	  */
	 private long timeNow;
	 private long timePrev;
	 private long timeStart;
	 
	 /**
	  * Number of framebuffer rows that are raycast and blitted. It is set equal to viewHeight, so
	  * the whole view is drawn.
	  */
	 private int viewRows;
	 /**
	  * When true, run loads textures and images before the loop. loadImages clears it even if
	  * loading failed.
	  */
	 public boolean assetsPending;
	 /**
	  * Milliseconds slept after each frame, so a frame takes its work time plus this delay.
	  */
	 private int frameDelay;
	 
	 /**
	  * Single MIDI player for the shot sound. It is cycled through deallocate and prefetch on
	  * every play.
	  */
	 private Player midiPlayer;
	 private Masterman3D midlet=null;
	 
	 
	 /**
	  * Degree-indexed sine and cosine tables. The code treats 1024 as 1.0, as the >>10 after each
	  * multiply and the <<10 before each divide show.
	  */
	 private TrigMath trig;                  
	 /**
	  * Row-major ARGB pixels, viewWidth wide. castRays writes walls, floor and ceiling here,
	  * drawSprites overlays sprites on top, and render blits the result.
	  */
	 private int[] framebuffer;
	 /**
	  * Sprite index into spriteImages for each entity, with -1 meaning removed. 2 to 5 and 13 to
	  * 14 are pickups, 0, 1 and 10 are enemies that switch to 7, 8 and 11 while attacking, and 6
	  * is the explosion.
	  */
	 private int[] entityType;
	 /**
	  * 64x64 texel arrays sampled by floor casting, indexed (y<<6)+x.
	  */
	 private int[] floorColors;
	 private int[] ceilingColors;
	 /**
	  * Per screen row below the centre, the floor distance used to interpolate floor and ceiling
	  * texels. It is filled in loadTextures.
	  */
	 private int[] rowDistances;
	 /**
	  * Indexed by the animation state stored in entities[][5]. When a non-looping state reaches
	  * its count, updateAnimations removes the entity; a looping state wraps back to frame 0
	  * instead.
	  */
	 private int[] frameCounts= new int[8];
	 private boolean[] looping= new boolean[8];
	 /**
	  * Tile codes indexed [row][col]. Codes 40 to 59 block movement and rays, and each picks wall
	  * texture code minus 40. initLevel reads 10 as the player start and 20, 21 and 30 to 35 as
	  * entity placements, and spawnEnemy treats 11 as a spawn tile.
	  */
	 private int[][] map;
	 /**
	  * Entity id per tile. Tiles with no entity keep the default 0, which is also a real id.
	  */
	 private int[][] entityIndex;
	 /**
	  * Seven ints per entity: [0] angle from the player in degrees, [1] distance (perpendicular
	  * after castRays), [2] row and [3] column coordinates in 1024-per-tile units, [4] 1 while
	  * hostile, [5] animation state or -1, [6] current frame.
	  */
	 private int[][] entities;
	 /**
	  * Seven 64x64 wall textures, each indexed (texelRow<<6)+texelColumn.
	  */
	 private int[][] wallTextures;           // [7][4096]
	 
	 private int tileX, tileY;     // player tile
	 private int prevTileX, prevTileY;
	 /**
	  * Fixed-point position; shifting right by 10 gives the tile.
	  */
	 private int playerX,playerY;
	 
	 /**
	  * Degrees, kept in range by TrigMath.normalizeAngle. 0 moves toward smaller row coordinates.
	  */
	 private int heading;                    
	 private int fov;                        
	 private static int viewWidth;                // 128
	 private static int viewHeight;               // 160
	 private static int centerX;
	 private static int centerY;
	 /**
	  * Framebuffer index of the screen centre: 80*128+64 = 10304. drawSprites paints a red pixel
	  * there.
	  */
	 private static int centerIndex;
	 private static int crossX;
	 /**
	  * Crosshair position. crossY also decides which floor-casting rows use rowDistances[0].
	  */
	 private static int crossY;
	 /**
	  * Fills the strip above the framebuffer that is exposed when bob shifts the view down.
	  */
	 private static int skyColor;
	 private static int maxDist;                  // max rendering distance (7 tiles)
	 
	 /**
	  * Angle of the leftmost ray, heading minus half the field of view.
	  */
	 private int viewStart;                
	 /**
	  * Index of the last filled slot in sortedEnemies, or -1 when no entity is in sight.
	  */
	 private int visibleCount;
	 /**
	  * Ids of in-sight entities, far to near. initLevel reallocates it to the entity capacity.
	  */
	 private int[] sortedEnemies= new int[6];
	 
	 public int level;
	 public int levelEnemyCount;
	 
	 public int health;
	 public int ammo;
	 private int score;
	 public int totalScore;
	 private int keys;
	 public int lives;
	 public int bonusCount;
	 
	 /**
	  * Makes run call initLevel once before entering the loop.
	  */
	 private boolean levelPending;
	 private boolean running;
	 /**
	  * Gates input, enemy spawning, combat and animation. initLevel sets it, and the death,
	  * level-end and quit paths clear it.
	  */
	 private boolean playing;
	 /**
	  * Only read by showNotify.
	  */
	 public boolean paused;
	 private boolean loading;
	 private boolean leaving;
	 public boolean finished;
	
	 /**
	  * True while the level-number intro shows at the start of a level.
	  */
	 private boolean introShowing;
	 private boolean firing;
	 /**
	  * Set for the frame in which an enemy hit the player, so render tiles the red filter over the
	  * view.
	  */
	 private boolean enemyShot;
	 private boolean missionOver;
	 
	 /**
	  * The following flag arrays run parallel to entities and are sized to its capacity in
	  * initLevel.
	  */
	 private boolean[] inSight;
	 private boolean[] chasing;
	 private boolean[] attacking;
	 private boolean[] alive;
	 private boolean[] pickup;
	 private boolean[] animated;
	 
	 /**
	  * 0 when the spawned enemy is idle. Otherwise it counts 1 to 4 as stepX and stepY are added
	  * to that enemy's coordinates, and it returns to 0 at 5.
	  */
	 private int moveStep;
	 private int stepX, stepY;
	 /**
	  * Frames spent on the current overlay (intro, death or level end). Each overlay uses 40-frame
	  * thresholds.
	  */
	 private int stateTimer;
	 private int lastDx,lastDy;        // last motion direction (for slide)
	 private int slideTimer;           // remaining slide ticks
	 private int dx,dy;                // movement vector
	 /**
	  * bob bounces between 0 and 8 while walking. Half of it shifts the view, gun and flash down
	  * by 0 to 4 pixels.
	  */
	 private int bob, bobDir;              // weapon bob oscillation
	 /**
	  * Wraps within 0 to 127 as turning adds or subtracts 4.
	  */
	 private int spin;
	 
	 /**
	  * Index of the enemy hit by this frame's shot, or -1.
	  */
	 private int target, targetDist;       // targeted enemy index, distance
	 private int swayPhase, swayDir, swayMax;           // sprite sway animation
	 /**
	  * shotPhase counts the player's tile changes while a spawned enemy exists, and anchorX and
	  * anchorY hold the tile the spawned enemy is steered to.
	  */
	 private int shotPhase, anchorX, anchorY;
	 
	 /**
	  * Number of entity slots in use, pickups included. A spawned enemy always occupies the last
	  * slot, enemyCount-1.
	  */
	 private int enemyCount;
	 /**
	  * Spare entity slots reserved by initLevel for spawnEnemy. activeSpawns counts how many are
	  * filled.
	  */
	 private int maxSpawns;
	 private int activeSpawns;
	 /**
	  * Cycles 0 to 7. Looping animations advance only when it equals 1, so once every eight
	  * frames.
	  */
	 private int animTick; 
	 private int turnRate;                 // current turn speed/direction
	 /**
	  * Counts 0 to 49 and triggers a garbage collection each time it wraps to 0.
	  */
	 private int frameCount=0;
	 
	 /**
	  * Key codes for the soft keys, found by detectSoftKeys with -6 and -7 as defaults.
	  */
	 private int softLeftKey, softRightKey;
	 
	 private static Image levelCompleteImg;
	 private static Image newLevelImg;
	 private static Image gameOverImg;
	 private static Image missionDoneImg;
	 private static Image bigDigitsImg;
	 private static Image smallDigitsImg;
	 private static Image digitSepImg;
	 private static Image gunImg;
	 private static Image fireImg;
	 private static Image redFilterImg;
	 private static Image fontImg;
	 private static Image mapImg;
	 /**
	  * Indexed by entityType. Slots 9 and 12 are never loaded.
	  */
	 private static Image[] spriteImages= new Image[15];
	 
	 /**
	  * Values a level starts or restarts with. initLevel copies them in, and the resume block in
	  * run overwrites them.
	  */
	 public int startScore,startHealth,startAmmo,startLives;
	 
	 
	 /**
	  * Fixes the screen geometry at 128x160 with a 60-degree field of view and sets the starting
	  * game values. Assets are loaded later on the game thread.
	  */
	 public GameScreen(Masterman3D midlet) {
	       // Passing false keeps key events flowing to keyPressed, alongside getKeyStates polling.
	       super(false); 
	       this.midlet =midlet;
	       graphics = getGraphics();       
	       
	       trig = new TrigMath();
	       swayPhase = 0;
	       swayDir = 1;
	       swayMax = 3;
	       frameDelay = 10;
	       
	       viewWidth = 128;
	       viewHeight = 160;
	       fov = 60;                            // Default FOV: 60 degrees
	       viewRows = viewHeight;       // Default: full height 
	       // Centre of the 128x160 view: (64, 80).
	       centerX = viewWidth>>1;
	       centerY = viewHeight>>1;
	       centerIndex = centerY*viewWidth+centerX;
   
	       framebuffer = new int[viewHeight*viewWidth];
	       skyColor=0xff242016;
	       bob=0;
	       bobDir=-1;
	       running = true;
	       animTick = -1;                   // animation timer (frame counter)
	      
	       // Frame counts and looping flags per animation state
	       frameCounts[0] = 3;                   
	       looping[0] = false;
	       frameCounts[1] = 2;                   
	       looping[1] = true;
	       
	       frameCounts[2] = 2;                   
	       looping[2] = true;
	       
	       frameCounts[3] = 3;                   
	       looping[3] = false;
	       
	       frameCounts[4] = 2;                   
	       looping[4] = true;
	       
	       frameCounts[5] = 3;                   
	       looping[5] = false;
	       
	       frameCounts[6] = 2;                   
	       looping[6] = true;
	       
	       frameCounts[7] = 3;                   
	       looping[7] = false;
	      
	       stateTimer = 0;
	       startScore = 0;
	       startAmmo = 40;
	       startHealth = 100;
	       startLives = 3;
	       totalScore = 0;
	       level = 1;
	       lives =3;
	       bonusCount = 0;
	       levelPending = true;
	       timeNow = 0;
	       timePrev = 0;
	       spin = 0;
	       slideTimer = 0;
	       activeSpawns=0;
	       // Sized into the entity arrays by initLevel, so at most one spawned enemy exists at a
	       // time.
	       maxSpawns=1;
	       // 7 tiles of 1024 units.
	       maxDist = 7168;
	       shotPhase = 0;
	       moveStep = 0;
	}

	 /**
	  * Sets the flags before starting the thread so run sees assetsPending and loading. keyPressed
	  * ignores keys until run clears loading.
	  */
	 public final void startGame(){
		 
		  assetsPending=true;
		  detectSoftKeys();          // Detect the soft key codes
		  running= true;
		  midlet.oyunoynaniyor=true;
		  midlet.yenioyunbasladi=true;
		  introShowing = true;
		  playing = false;
		  loading = true;
		  gameThread = new Thread(this);
		  gameThread.start();
		  timeStart = System.currentTimeMillis();
	 }
	 
	 /**
	  * Each pass applies an optional saved state, loads assets, builds the level, then runs the
	  * frame loop until running turns false.
	  */
	 public final void run() {
	   	 	
	     loading = true;
	        
	     if(midlet.durdurmakaydi.equals("1"))
	     {
	     // The saved string is fixed width: chars 0-1 level, 2-4 health, 5-7 ammo, 8 lives, 9-13
	     // score. For example "01100040300000" gives level 1, health 100, ammo 40, lives 3 and
	     // score 0. Integer.parseInt throws on a non-digit field.
	     level =Integer.parseInt(midlet.alinandurdurmaverisi.substring(0,2));      
	     startHealth =Integer.parseInt(midlet.alinandurdurmaverisi.substring(2,5));       
	     startAmmo =Integer.parseInt(midlet.alinandurdurmaverisi.substring(5,8));      
	     startLives =Integer.parseInt(midlet.alinandurdurmaverisi.substring(8,9)); 	 
	     startScore = Integer.parseInt(midlet.alinandurdurmaverisi.substring(9,14)) ;	    
	     // Resetting the flag makes the saved state apply only once.
	     midlet.durdurmakaydi ="0";
	     }
	    	if (assetsPending) {     	 
	    		showLoadingScreen();     // Display loading animation during asset creation
	            loadTextures();         // Load wall, floor and ceiling textures
	            loadImages();
	         
	            crossX = centerX;
	            crossY = centerY;       
	        }
	       
	        if (levelPending) {
	            // initLevel also sets playing to true. The getKeyStates call after it discards key
	            // presses latched during loading.
	            initLevel();          // Initialize Map, Entities etc.
	            levelPending = false;
	            getKeyStates();
	        }
	        
	        // From here on keyPressed acts on the soft keys.
	        loading = false;
	        
	        // Spawn frequency for enemies based on difficulty
	        int spawnInterval= 150+(2 - midlet.zorlukdurumu)*100;

	        while (running) {              
	            timePrev = timeNow;
	            timeNow = System.currentTimeMillis();
	            
	            // Order matters: movement and pickups use the position from input, castRays then
	            // refreshes distances and sight flags, and combat and animation sorting read those
	            // same-frame values.
	            handleInput();                // Handle player key input
	            checkPickups();
	            if (Math.abs(random.nextInt() % spawnInterval)==0) {
	                if (activeSpawns < maxSpawns && playing) {
	                    spawnEnemy();          // Spawn a new enemy
	                }
	            }              
	            castRays();                // Raycasting 
	            updateCombat();
	            updateAnimations();                // Changing frames of enemies/projectiles           
	              
	            // render can clear running when a game ends and switch to another screen, so later
	            // frames skip drawing. flushGraphics still runs.
	            if (running) {
	            	render(graphics);        // Drawing framebuffer to screen
	            }
	            flushGraphics();
	           
	            frameCount++;
	            if (frameCount>=50) frameCount=0;
	            // Every 50th frame a collection is requested, which spreads the cost of per-frame
	            // allocations such as sprite buffers.
	            if (frameCount==0) Runtime.getRuntime().gc();
	            	
	            // Wait for next frame
	            try {                 	
	                Thread.sleep(frameDelay);
	            } catch (InterruptedException ex) {}             
	        }    
	    }
	 
	 
	 /**
	  * Loads overlay, digit, gun and sprite images and the shot sound. The first failure shows a
	  * modal alert, and every image after it stays null.
	  */
	 private void loadImages() {
	    	
	        try
	        {        
	            levelCompleteImg = Image.createImage("/resimler/mesaj_seviyebitti.png");
	            newLevelImg = Image.createImage("/resimler/mesaj_yeniseviye.png");
	            gameOverImg = Image.createImage("/resimler/mesaj_oyunbitti.png");
	            missionDoneImg = Image.createImage("/resimler/mesaj_gorevbitti.png");
	            bigDigitsImg = Image.createImage("/resimler/mesaj_rakamlarbuyuk.png");
	            smallDigitsImg = Image.createImage("/resimler/saatrakamlar.png");
	            digitSepImg = Image.createImage("/resimler/rakamyani.png");
	            gunImg = Image.createImage("/resimler/tufek128a01.png");           
	           
	            // Enemy and item sprites        
	            spriteImages[0] = Image.createImage("/resimler/robot03.png");
	            spriteImages[1] = Image.createImage("/resimler/robot08.png");
	            spriteImages[2] = Image.createImage("/resimler/nesne_saglikkutusu.png");
	            spriteImages[3] = Image.createImage("/resimler/nesne_mermikutusu.png");
	            spriteImages[4] = Image.createImage("/resimler/nesne_anahtar.png");
	            spriteImages[5] = Image.createImage("/resimler/nesne_cikis.png");
	            spriteImages[6] = Image.createImage("/resimler/robot_patlama.png");
	            spriteImages[7] = Image.createImage("/resimler/robot03_ates.png");
	            spriteImages[8] = Image.createImage("/resimler/robot08_ates.png");
	            spriteImages[10] = Image.createImage("/resimler/robot10.png");
	            spriteImages[11] = Image.createImage("/resimler/robot10_ates.png");
	            spriteImages[13] = Image.createImage("/resimler/nesne_bonus1.png");
	            spriteImages[14] = Image.createImage("/resimler/nesne_bonus2.png");
	            redFilterImg = Image.createImage("/resimler/kirmizifiltre.png");
	            fireImg = Image.createImage("/resimler/silahatesi.png");
	            
	            // The player is only created here. playShotSound prefetches and starts it on each
	            // shot.
	            midiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/sesler/ates.mid"), "audio/midi");
	        }
			    catch (Exception ex)
			    {
			    	Alert alert= new Alert("Error:","Can't open image file.(1)",null,null);
                  	alert.setTimeout(Alert.FOREVER);
                  	Display.getDisplay(midlet).setCurrent(alert);
			    }
			    assetsPending = false;
	   }
	  
	 /**
	  * Draw order gives the layering: sprites go into the framebuffer over the walls, the
	  * framebuffer is blitted shifted down by bob/2, then the flash, gun, crosshair, filters,
	  * state screens, minimap and HUD go on top.
	  */
	 private void render(Graphics graphics){
	       
	       graphics.setColor(skyColor);
	       // Covers the 0 to 4 rows left above the shifted framebuffer.
	       graphics.fillRect(0,0,viewWidth,bob/2);
	       
	       drawSprites();
	      
	       graphics.drawRGB(framebuffer,0,viewWidth,0,bob/2,viewWidth,viewRows,false);
	     
	       graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL));
	       graphics.setColor(0xffffff); 
	       
	       if (firing) {
	           // The muzzle flash is drawn before the gun, so the gun image overlaps it.
	           graphics.drawImage(fireImg, viewWidth-39,viewHeight+bob/2-67,Graphics.TOP|Graphics.HCENTER);
	       }
	    
	       graphics.drawImage(gunImg,viewWidth+5,viewHeight+bob/2,Graphics.RIGHT|Graphics.BOTTOM);
	    
	       // Crosshair
	       graphics.drawLine(crossX-21,crossY+1,crossX-10,crossY+1);
	       // Each arm is drawn twice, once shifted one pixel right or down, which makes the arms
	       // two pixels thick with a gap of ten pixels around the centre.
	       graphics.drawLine(crossX+21,crossY+1,crossX+10,crossY+1);
	       graphics.drawLine(crossX+1,crossY-24,crossX+1,crossY-10);
	       graphics.drawLine(crossX+1,crossY+24,crossX+1,crossY+10);
	       graphics.setColor(0xffffff);
	       graphics.drawLine(crossX-22,crossY,crossX-10,crossY);
	       graphics.drawLine(crossX+22,crossY,crossX+10,crossY);
	       graphics.drawLine(crossX,crossY-25,crossX,crossY-10);
	       graphics.drawLine(crossX,crossY+25,crossX,crossY+10);

	       // Applying a red filter when enemy shoots
	       if(enemyShot) {
	           // The filter image is tiled down the view by its own height.
	           for(int row=0;row<viewHeight;row+=redFilterImg.getHeight())
	           graphics.drawImage(redFilterImg,0,row,Graphics.TOP|Graphics.LEFT);
	       }
	       
	       // Display game over screen
	       if(health == 0) {
	    	   playing = false;
	           for(int row=0;row<viewHeight;row+=redFilterImg.getHeight())
	           graphics.drawImage(redFilterImg,0,row,Graphics.TOP|Graphics.LEFT);
	           // updateCombat already floors health at 0, so this branch starts on the first frame
	           // health reaches it.
	           stateTimer++;	 
	           
	           if(stateTimer>=40) {
	        	   if(lives >1)
	        	   {
		               graphics.drawImage(newLevelImg,centerX,50,Graphics.TOP|Graphics.HCENTER);
		               // Two-digit level number from a strip of ten equal digit cells. The tens
		               // digit is right-aligned and the units digit left-aligned at centerX; level
		               // 7 draws cells 0 and 7.
		               graphics.drawRegion(bigDigitsImg, ((level-level%10)/10)*(bigDigitsImg.getWidth()/10), 0, bigDigitsImg.getWidth()/10, bigDigitsImg.getHeight(), Sprite.TRANS_NONE, centerX, 75, Graphics.RIGHT|Graphics.TOP);
	                   graphics.drawRegion(bigDigitsImg, (level%10)*(bigDigitsImg.getWidth()/10), 0, bigDigitsImg.getWidth()/10, bigDigitsImg.getHeight(), Sprite.TRANS_NONE, centerX, 75, Graphics.LEFT|Graphics.TOP);
	        	   }
	        	   else
	        	   {
	        		   graphics.drawImage(gameOverImg,centerX,50,Graphics.TOP|Graphics.HCENTER);
	        	   }
	           }   
	           if(stateTimer>=80) {
            	   lives--;
	        	   if(lives >0)
	        	   {
				 	// Saving the reduced lives into startLives keeps initLevel from restoring the
				 	// old count.
				 	score = startScore; ammo = startAmmo; health = startHealth; startLives = lives;	             
		            stateTimer = 0;
		            // Clears the spawn bookkeeping before initLevel rebuilds the entity arrays
		            // without the spare slot in use.
		            if(activeSpawns>0) {
		            	enemyCount-=activeSpawns;
		            	activeSpawns=0;
		            }        		 
			           initLevel(); 
	        	   }
	        	   else
	        	   {
	        		   running = false;
	        		   playing = false;
	        		   finished = true;
	                   endGame();
	        	   }
	           }
	       }
	       
	       // Level-complete screen
	       if(missionOver) {
	           stateTimer++;
	           if(stateTimer<40) {
	               if(level < 9){
	            	   graphics.drawImage(levelCompleteImg,centerX,50,Graphics.TOP|Graphics.HCENTER);
	            	   finished=false;
	               }
	               else {
	            	   graphics.drawImage(missionDoneImg,centerX,50,Graphics.TOP|Graphics.HCENTER);
	            	   finished=true;
	               }
	           }
	           
	           if(stateTimer>=40) {
	            	   running = false;
	            	   playing = false;                          
	            	   endGame();
	           }
	       }   
	       
	       // Start-of-level intro
	       if(introShowing) {
	           stateTimer++;
	           if(stateTimer<40) {
	               graphics.drawImage(newLevelImg,centerX,50,Graphics.TOP|Graphics.HCENTER);
	               graphics.drawRegion(bigDigitsImg, ((level-level%10)/10)*(bigDigitsImg.getWidth()/10), 0, bigDigitsImg.getWidth()/10, bigDigitsImg.getHeight(), Sprite.TRANS_NONE, centerX, 75, Graphics.RIGHT|Graphics.TOP);
                   graphics.drawRegion(bigDigitsImg, (level%10)*(bigDigitsImg.getWidth()/10), 0, bigDigitsImg.getWidth()/10, bigDigitsImg.getHeight(), Sprite.TRANS_NONE, centerX, 75, Graphics.LEFT|Graphics.TOP);
	           }
	           
	           if(stateTimer>=40) {
	               stateTimer = 0;
	               introShowing = false;
	               getKeyStates();
	               playing = true;
	           }
	       }
	       
	       // Draw the map
	       graphics.drawImage(mapImg,4,getHeight()-4,Graphics.BOTTOM|Graphics.LEFT);
	       graphics.setColor(0xff0000);
	       graphics.fillRect(4+(tileX<<1),getHeight()-4-mapImg.getHeight()+(tileY<<1),2,2);
	       
	       if(health > 0 && ((timeNow - timeStart)/500)>0){
	    	   timeStart = timeNow;
	       }	       
          
	       // HUD: level, ammo, lives, health, score
	       int xOffset=viewWidth-29;
	       int dOffset=viewWidth-5;
	       graphics.drawRegion(digitSepImg, 0, 0, 3, 12, Sprite.TRANS_MIRROR, xOffset+3, 14, Graphics.BOTTOM|Graphics.RIGHT);
	       // Level and lives are one 6-pixel cell each, so only values 0 to 9 map to a digit.
	       graphics.drawRegion(smallDigitsImg, level*6, 0, 6, 12, Sprite.TRANS_NONE, xOffset, 14, Graphics.BOTTOM|Graphics.RIGHT);
	       graphics.drawRegion(digitSepImg, 0, 0, 3, 12, Sprite.TRANS_NONE, xOffset-6, 14, Graphics.BOTTOM|Graphics.RIGHT);
	       graphics.drawRegion(digitSepImg, 0, 0, 3, 12, Sprite.TRANS_MIRROR, dOffset+3, 14, Graphics.BOTTOM|Graphics.RIGHT);
	       // Digits are taken from units up. Ammo 40 gives units 0, tens (40-0)/10%10 = 4 and
	       // hundreds 0, so it shows "040"; values from 1000 keep only the low three digits.
	       graphics.drawRegion(smallDigitsImg, (ammo%10)*6, 0, 6, 12, Sprite.TRANS_NONE, dOffset, 14, Graphics.BOTTOM|Graphics.RIGHT);
	       graphics.drawRegion(smallDigitsImg, (((ammo-ammo%10)/10)%10)*6, 0, 6, 12, Sprite.TRANS_NONE, dOffset-6, 14, Graphics.BOTTOM|Graphics.RIGHT);
	       graphics.drawRegion(smallDigitsImg, (((ammo-ammo%100)/100)%10)*6, 0, 6, 12, Sprite.TRANS_NONE, dOffset-12, 14, Graphics.BOTTOM|Graphics.RIGHT);
	       graphics.drawRegion(digitSepImg, 0, 0, 3, 12, Sprite.TRANS_NONE, dOffset-18, 14, Graphics.BOTTOM|Graphics.RIGHT);
	       
	       graphics.drawRegion(digitSepImg, 0, 0, 3, 12, Sprite.TRANS_MIRROR, xOffset+3, 26, Graphics.BOTTOM|Graphics.RIGHT);
	       graphics.drawRegion(smallDigitsImg, lives*6, 0, 6, 12, Sprite.TRANS_NONE, xOffset, 26, Graphics.BOTTOM|Graphics.RIGHT);
	       graphics.drawRegion(digitSepImg, 0, 0, 3, 12, Sprite.TRANS_NONE, xOffset-6, 26, Graphics.BOTTOM|Graphics.RIGHT);
	       graphics.drawRegion(digitSepImg, 0, 0, 3, 12, Sprite.TRANS_MIRROR, dOffset+3, 26, Graphics.BOTTOM|Graphics.RIGHT);
	       graphics.drawRegion(smallDigitsImg, (health%10)*6, 0, 6, 12, Sprite.TRANS_NONE, dOffset, 26, Graphics.BOTTOM|Graphics.RIGHT);
	       graphics.drawRegion(smallDigitsImg, (((health-health%10)/10)%10)*6, 0, 6, 12, Sprite.TRANS_NONE, dOffset-6, 26, Graphics.BOTTOM|Graphics.RIGHT);
	       graphics.drawRegion(smallDigitsImg, (((health-health%100)/100)%10)*6, 0, 6, 12, Sprite.TRANS_NONE, dOffset-12, 26, Graphics.BOTTOM|Graphics.RIGHT);
	       graphics.drawRegion(digitSepImg, 0, 0, 3, 12, Sprite.TRANS_NONE, dOffset-18, 26, Graphics.BOTTOM|Graphics.RIGHT); 	       
	
	       graphics.drawRegion(digitSepImg, 0, 0, 3, 12, Sprite.TRANS_MIRROR, dOffset+3, 38, Graphics.BOTTOM|Graphics.RIGHT);
	       // Five score digits. 1300 shows "01300", and values above 99999 show only their low
	       // five digits.
	       graphics.drawRegion(smallDigitsImg, (score%10)*6, 0, 6, 12, Sprite.TRANS_NONE, dOffset, 38, Graphics.BOTTOM|Graphics.RIGHT);
	       graphics.drawRegion(smallDigitsImg, (((score-score%10)/10)%10)*6, 0, 6, 12, Sprite.TRANS_NONE, dOffset-6, 38, Graphics.BOTTOM|Graphics.RIGHT);
	       graphics.drawRegion(smallDigitsImg, (((score-score%100)/100)%10)*6, 0, 6, 12, Sprite.TRANS_NONE, dOffset-12, 38, Graphics.BOTTOM|Graphics.RIGHT);
	       graphics.drawRegion(smallDigitsImg, (((score-score%1000)/1000)%10)*6, 0, 6, 12, Sprite.TRANS_NONE, dOffset-18, 38, Graphics.BOTTOM|Graphics.RIGHT);
	       graphics.drawRegion(smallDigitsImg, (((score-score%10000)/10000)%10)*6, 0, 6, 12, Sprite.TRANS_NONE, dOffset-24, 38, Graphics.BOTTOM|Graphics.RIGHT);
	       graphics.drawRegion(digitSepImg, 0, 0, 3, 12, Sprite.TRANS_NONE, dOffset-30, 38, Graphics.BOTTOM|Graphics.RIGHT);
	 }
	 
	 /**
	  * Polls keys once per frame, moves and turns the player with wall collision, applies the
	  * post-release slide, then steers the spawned enemy in the last entity slot.
	  */
	 private void handleInput() {
		 
	   // Movement, turning and sliding
       int keyStates= getKeyStates();
       // The tile before movement is kept so the spawned-enemy logic below can detect tile
       // changes.
       prevTileX = tileX; prevTileY = tileY;
       
       if(playing && keyStates>= 0) {
           // Shooting
           if ((keyStates&FIRE_PRESSED)!=0) {
               // Fire with no ammo leaves firing unchanged. updateCombat then drives ammo to -1,
               // clamps it to 0 and clears firing.
               if (ammo>0)  {
           	        firing= true;
            	}
           }
           else {
               firing = false;
           }

           // Handle moving forward/backward
           if ((keyStates&UP_PRESSED)!=0) {
               // Bobbing
               if(bob>=8 || bob<= 0) bobDir =-bobDir;
               // bobDir flips whenever bob reaches 8 or 0, so bob runs 0→8→0 while a move key is
               // held.
               bob += bobDir;

               // Movement
               dx =  trig.sineTable[heading];
               dy =-trig.cosineTable[heading];
               lastDx = dx;
               lastDy = dy;
               // Caps slideTimer at 16, which is the number of frames the player keeps gliding
               // after releasing the move key.
               if (slideTimer<=15) slideTimer++;
           }
           else {
               if ((keyStates&DOWN_PRESSED)!=0) {
                   // Bobbing
                   if(bob>=8 || bob<=0) bobDir=-bobDir;
                   bob+=bobDir;

                   // Movement
                   dx=-trig.sineTable[heading];
                   dy= trig.cosineTable[heading];
                   lastDx= dx;
                   lastDy= dy;
                   if (slideTimer<=15) slideTimer++;
               }
               else {
                   dx=0;
                   dy=0;
                   bob=0;
                   bobDir=-1;
               }
           }

           // Handle turning
           if ((keyStates&LEFT_PRESSED)!=0) {
               // Turning is 6 degrees per frame, applied after the move, so this frame's move
               // still uses the old heading.
               turnRate=-6;
               spin-=4;
               if(spin<0) spin+=128;
           }
           else {
               if ((keyStates&RIGHT_PRESSED)!=0) {
                   turnRate = 6;
                   spin+=4;
                   if(spin>127) spin-=128;
               }
               else {
                   turnRate=0;
               }
           }

           // Collision detection
           if(map[tileY][(playerX+(dx>>2))>>10]<40 || map[tileY][(playerX+(dx>>2))>>10]>59){
            	playerX+=dx>>3;
           }
           if(map[(playerY+(dy>>2))>>10][tileX]<40 || map[(playerY+(dy>>2))>>10][tileX]>59) {        	  
        	    playerY+=dy>>3;
           }
           // Move and turn
           heading = TrigMath.normalizeAngle(heading + turnRate);
       }

       // Sliding
       if (((keyStates&UP_PRESSED)==0)&&((keyStates&DOWN_PRESSED)==0) && slideTimer>0) {
           if(map[tileY][(playerX+(lastDx>>2))>>10]<40 || map[tileY][(playerX+(lastDx>>2))>>10]>59) {        	  
        	    playerX+=lastDx>>4;
           }
           if(map[(playerY+(lastDy>>2))>>10][tileX]<40 || map[(playerY+(lastDy>>2))>>10][tileX]>59) {        	  
        	    playerY+=lastDy>>4;
           }
           slideTimer--;
       }

       // Update player tile
       tileX = playerX>>10;
       tileY = playerY>>10;
       
       // Enemy movement       
       if(activeSpawns>0 && shotPhase == 0 && moveStep>0) {       
	       entities[enemyCount-1][2]+=stepX;
	       entities[enemyCount-1][3]+=stepY;
	       moveStep++;
	       if(moveStep==5) moveStep=0;
       }
       
       // shotPhase counts the player's tile changes. The first change records the tile left, and
       // the second aims the spawned enemy at an anchor tile and starts a four-step move.
       if(activeSpawns>0 && (tileX!= prevTileX || tileY != prevTileY)) {
    	   shotPhase++;
           if(shotPhase==1) { 
        	   anchorY = prevTileY; 
        	   anchorX = prevTileX;
           }
           if(shotPhase==2) {
        	   
        	   // If the player's tile equals the enemy's stored coordinates, the anchor becomes
        	   // the tile just left. If the player returned to the anchor, the enemy's own tile
        	   // becomes the anchor.
        	   if(tileY == entities[enemyCount-1][2] && tileX == entities[enemyCount-1][3]) {        	   
        		   anchorY = prevTileY; 
            	   anchorX = prevTileX;
        	   }
               else if(tileY == anchorY && tileX == anchorX){
            	   anchorY = entities[enemyCount-1][2]>>10;
            	   anchorX = entities[enemyCount-1][3]>>10;
               }
               
               moveStep=1;
        	   // Each step is a quarter of the gap to the anchor tile's centre, so four steps land
        	   // on it. For anchor row 3 (centre 3584) and an enemy at 5632, the step is -512, and
        	   // 5632-4*512 = 3584.
        	   stepX = ((anchorY<<10)+512-entities[enemyCount-1][2])>>2;
        	 
        	   stepY = ((anchorX<<10)+512-entities[enemyCount-1][3])>>2;  
               // The next two-change cycle starts from the tile just left.
               anchorY = prevTileY; 
        	   anchorX = prevTileX;
        	   shotPhase=0;
           }	           
       }
       
       if(activeSpawns>0 && moveStep>0) {       
	       entities[enemyCount-1][2]+=stepX;
	       entities[enemyCount-1][3]+=stepY;
	       moveStep++;
	       if(moveStep==5) moveStep=0;
       }
	 }

	 /**
	  * Collects the pickup registered on the player's tile, if any.
	  */
	 private void checkPickups() {
	     // Tiles without an entity yield id 0. The map-code comparisons below keep entity 0 from
	     // being collected there, because an entity's own tile keeps its placement code.
	     int currEntity= entityIndex[tileY][tileX];
	     // Only the six pickup types are considered; enemies and removed entities (-1) are
	     // skipped.
	     if((entityType[currEntity]>=2 && entityType[currEntity]<=5 )||(entityType[currEntity]>=13 && entityType[currEntity]<=14 )) {
	    	 
	    	   // Health picked
		     if(entityType[currEntity]==2 && pickup[currEntity]
			    && map[tileY][tileX]==map[entities[currEntity][2]>>10][entities[currEntity][3]>>10] && health<100){
		    	 	// Adds 40 and caps at 100, and only below 100, so a full-health player leaves
		    	 	// the box. 80 becomes 120, then 100.
		    	 	health+=40;
		    	 	if(health>100) health=100;
		    	 	pickup[currEntity]=false;
		    	 	// A type of -1 stops the entity being drawn, collected again or tested for
		    	 	// sight.
		    	 	entityType[currEntity]=-1;
		     }            
	      
		     // Ammo picked
		     if(entityType[currEntity]==3 && pickup[currEntity]
		    	&& map[tileY][tileX]==map[entities[currEntity][2]>>10][entities[currEntity][3]>>10]) {
		    	 	// Adds 20 with no cap; the HUD shows only three ammo digits.
		    	 	ammo+=20;
		    	 	pickup[currEntity]=false;
		    	 	entityType[currEntity]=-1;
		     }
	    	 
		     // Key picked
		     if(entityType[currEntity]==4 && pickup[currEntity]
		    	&& map[tileY][tileX]==map[entities[currEntity][2]>>10][entities[currEntity][3]>>10]) {
		    	 	keys++;
		    	 	pickup[currEntity]=false;
		    	 	entityType[currEntity]=-1;
		     }
		     
		     // Level ended
		     if(entityType[currEntity]==5 && pickup[currEntity]
		    	&& map[tileY][tileX]==map[entities[currEntity][2]>>10][entities[currEntity][3]>>10]
	             && keys == 1){
		    	 	// The exit needs exactly one collected key. It adds 500 and ends play, and
		    	 	// render then runs the 40-frame level-end screen.
		    	 	score+=500;
		    	 	pickup[currEntity]=false;
		    	 	entityType[currEntity]=-1;
		    	 	missionOver=true;
		    	 	playing=false;
		     }
		     
		     //Bonus 1	 
		     if(entityType[currEntity]==13 && pickup[currEntity]
		    	&& map[tileY][tileX]==map[entities[currEntity][2]>>10][entities[currEntity][3]>>10]) {
		    	 	score+=200;
		    	 	bonusCount++;
		    	 	pickup[currEntity]=false;
		    	 	entityType[currEntity]=-1;
		     }
		     
		     //Bonus 2
		     if(entityType[currEntity]==14 && pickup[currEntity]
		    	&& map[tileY][tileX]==map[entities[currEntity][2]>>10][entities[currEntity][3]>>10]) {
		    	 	score+=100;
		    	 	bonusCount++;
		    	 	pickup[currEntity]=false;
		    	 	entityType[currEntity]=-1;
		     }
	    	   
	     }           
	}

	 /**
	  * Picks a random spawn tile (code 11) among the eight neighbours of the player's tile and
	  * fills the spare slot at enemyCount with a hostile enemy of type 1 or 10.
	  */
	 private void spawnEnemy() {        
	     // Eight entries suffice because the player's own tile is excluded from the 3x3 scan.
	     int[][] spawnTiles= new int[8][2];
	     int count=0;
	     for(int r=tileY-1;r<tileY+2;r++) {
	         for (int c=tileX-1;c<tileX+2;c++) {            
	             if(map[r][c]==11 && (r!=tileY || c!=tileX)) {
	                 spawnTiles[count][0]=r;
	                 spawnTiles[count][1]=c;
	                 count++;
	             }
	         }
	     }
	     // With no neighbouring spawn tile nothing spawns; run will retry on a later random hit.
	     if(count==0) return;
	      
	     int pick= Math.abs(random.nextInt()) % count;
	     entityIndex[spawnTiles[pick][0]][spawnTiles[pick][1]]= enemyCount;
	     // Spawned at the tile centre, in the same units as initLevel uses.
	     entities[enemyCount][2]= (spawnTiles[pick][0]<<10)+512;
	     entities[enemyCount][3]= (spawnTiles[pick][1]<<10)+512;
	     alive[enemyCount]=true;
	     pickup[enemyCount]=false; 
	     // Hostile from the start, so castRays marks it attacking as soon as it is in range with a
	     // clear line of fire.
	     entities[enemyCount][4]=1;
	     entities[enemyCount][5]=-1;
	     entities[enemyCount][6]=0;
	     chasing[enemyCount]=false;
	     
	     int[] spawnEnemies= {1,10};
	     entityType[enemyCount]=spawnEnemies[Math.abs(random.nextInt()) % spawnEnemies.length];

	     animated[enemyCount]=false;
	     enemyCount++;
	     activeSpawns++;
	     // Cancels any move in progress that was aimed for the previous spawned enemy.
	     moveStep=0;
	 }

	 /**
	  * First refreshes each entity's angle, distance and line of fire. Then it casts one ray every
	  * three columns, takes the nearest wall across vertical and horizontal grid lines, marks
	  * entities in sight, and draws the wall slice with floor and ceiling into the framebuffer.
	  */
	 private void castRays(){// Raycasting, enemy visibility   	 
	     int rayDistance, rayHitRow, rayHitCol, rayHitWallX, rayHitWallY;
	     int view_row;
	     int sliceHeight, ceilingY,floorY;
	     // The per-enemy outline flags record whether a ray just left or right of the enemy passed
	     // in front of the wall this frame. Both must be set for the enemy to count as in sight.
	     boolean leftOutline[]= new boolean[enemyCount];
	     boolean rightOutline[]= new boolean[enemyCount];

	     // Enemy track
	     enemyShot=false;
	     
	     viewStart= TrigMath.normalizeAngle(heading- (fov>>1));
	     
	     for(int enemy=0;enemy<enemyCount;enemy++) {
	    	 // The range test uses the distance left from the previous frame (0 for a fresh slot),
	    	 // which the last step of this loop rescales each frame.
	    	 if(entityType[enemy]>-1 && entities[enemy][1]< maxDist) {
	            inSight[enemy]= false;
	            chasing[enemy]= false;
	            leftOutline[enemy]=false;
	            rightOutline[enemy]=false;
	            // Angle from the player to the entity, from the row and column offsets.
	            entities[enemy][0]= trig.angleFromVector(entities[enemy][2]-playerY,entities[enemy][3]-playerX);
	            // Near 90 or 270 degrees the column offset divided by cos(90-angle) is used,
	            // otherwise the row offset divided by sin(90-angle). This avoids dividing by a
	            // table value near zero. At exactly 90 degrees the distance is |column
	            // offset|·1024/1024.
	            if((entities[enemy][0]>= 45 && entities[enemy][0]<=135)||(entities[enemy][0]>= 225 && entities[enemy][0]<=315)){
		            entities[enemy][1]= Math.abs(((playerX-entities[enemy][3])<<10)/trig.cosineTable[TrigMath.normalizeAngle(90-entities[enemy][0])]);
		        }
		        else{
		        	entities[enemy][1]= Math.abs(((playerY-entities[enemy][2])<<10)/trig.sineTable[TrigMath.normalizeAngle(90-entities[enemy][0])]);
		        }
	            if((entities[enemy][4]==1 && entities[enemy][1]< maxDist )) {
	            	attacking[enemy]=true;
	            	chasing[enemy]= true;
	            }
	    	 }
	    	 
	    	 // The line-of-fire rays sit 2 degrees either side of the enemy, narrowing to 1 degree
	    	 // beyond two tiles.
	    	 int deflect=2;
	   		 if(entities[enemy][1]>2048) deflect=1;
	   		 
	    	 if(attacking[enemy]) {    		 
		   		 // Check the line of fire on both sides of the enemy for walls
		   		 int rayDirX, rayDirY;
		   		 int rayDirX2, rayDirY2;    		
		   		 rayDirX= trig.sineTable[TrigMath.normalizeAngle(entities[enemy][0]-deflect)]>>2;
		   		 rayDirY= trig.cosineTable[TrigMath.normalizeAngle(entities[enemy][0]-deflect)]>>2;
		   		 rayDirX2= trig.sineTable[TrigMath.normalizeAngle(entities[enemy][0]+deflect)]>>2;
		   		 rayDirY2= trig.cosineTable[TrigMath.normalizeAngle(entities[enemy][0]+deflect)]>>2;
		   		 // Marches both rays in half-steps of the quarter-scale direction until just past
		   		 // the enemy. Any wall tile on either ray ends the attack and resets its frame.
		   		 int rayStep = TrigMath.approxMagnitude(rayDirX,rayDirY)>>1;
		   		 for(int step=0;step<(Math.abs(entities[enemy][1])+rayStep)/rayStep;step++) {
		   			int rayX1= playerX+step*rayDirX;
		   			int rayY1= playerY-step*rayDirY;
		   			int rayX2= playerX+step*rayDirX2;
		   			int rayY2= playerY-step*rayDirY2;
		   			if((map[rayY1>>10][rayX1>>10]>= 40 && map[rayY1>>10][rayX1>>10]<=59)||(map[rayY2>>10][rayX2>>10]>= 40 && map[rayY2>>10][rayX2>>10]<=59)){
		   				attacking[enemy]= false;
		   				chasing[enemy]= false;
		   				entities[enemy][6]=0;
		   				break;
		   			}    			  	   			 
		   		 }    	 
    		 }
	    	// Multiplying by cos(angle-heading) gives the perpendicular distance, which matches
	    	// rayDistance and scales sprites without fisheye. At 30 degrees off with a table value
	    	// near 887, 2048 becomes about 1774.
	    	entities[enemy][1]= (entities[enemy][1]*(trig.cosineTable[TrigMath.normalizeAngle(Math.abs(entities[enemy][0]-heading))]))>>10;
	     }    
	     // Casting rays
	     for(int column=0;column<viewWidth;column+=3) { 
	        // column*60/128 maps the columns across the field of view. Column 64 gives
	        // viewStart+30, the heading, and successive ray angles advance by 1 or 2 whole
	        // degrees.
	        int rayAngle = TrigMath.normalizeAngle(viewStart + column*fov/viewWidth);
	        // 99999 stands for no hit, so a ray without a wall draws almost no slice.
	        rayHitRow=0; rayHitCol=0; rayHitWallY=0; rayHitWallX=0; rayDistance=99999;
	        int tmpY,tmpX;
	        int horizontalDistance=99999;
	        int textureColumn=-1;
	        int nearestDistance=99999;
	        
	        // East ray
	        if(rayAngle >0 && rayAngle<180){
	            for(int col=tileX+1;col<map[0].length;col++) {
	                if((tmpY=playerY+((playerX-(col<<10))*trig.cosineTable[rayAngle]/trig.sineTable[rayAngle]))>0 && tmpY<(map.length<<10)) {
	                    // Distance along the ray: the column gap divided by the cosine of the
	                    // angle's offset from 90 degrees.
	                    horizontalDistance=  ((Math.abs((playerX - (col<<10))))<<10)/trig.cosineTable[Math.abs(90-rayAngle)];
	                    int hY= tmpY>>10;
	                    if (rayAngle<= 90 && (tmpY%1024<2)) hY= (tmpY>>10)-1;       // Checking for strange collision
	                    
	                    // An index outside the map, such as hY of -1, throws and ends the march
	                    // for this ray.
	                    try {
			                    if(map[hY][col]>=40 && map[hY][col]<=59 && horizontalDistance< nearestDistance) {
			                        rayHitCol= col;
			                        rayHitRow= hY;
			                        nearestDistance= horizontalDistance;
			                        // nearestDistance keeps the raw ray length for comparison,
			                        // while rayDistance is corrected by cos(rayAngle-heading) for
			                        // slice height.
			                        rayDistance= horizontalDistance * trig.cosineTable[TrigMath.normalizeAngle(Math.abs(rayAngle - heading))] >> 10;
			                        // Position within the tile divided by 16 gives texture columns
			                        // 0 to 63.
			                        textureColumn= (tmpY%1024)>>4;
			                        rayHitWallX= col<<10;
			                        rayHitWallY= tmpY;
			                        break;
			                    }
	                    }catch(Exception ex){
	                    	break;
	                    }	                    
	                }                
	            }  
	        }    
	        
	        // West ray
	        else if(rayAngle >180 && rayAngle<360) {
	            // Westward rays start at the player's own column line and test the tile to its
	            // left, col-1.
	            for(int col=tileX;col>0;col--) {
	                if((tmpY=playerY+((playerX-(col<<10))*trig.cosineTable[rayAngle]/trig.sineTable[rayAngle]))>0 && tmpY<(map.length<<10)) {
	                	horizontalDistance=  ((Math.abs((playerX - (col<<10))))<<10)/trig.cosineTable[Math.abs(270-rayAngle)];
	                    int hY= tmpY>>10;
	                    if (rayAngle>=270 && (tmpY%1024<2)) hY= (tmpY>>10)-1;       // Checking for strange collision
	                    
	                    try{
			                    if(map[hY][col-1]>=40 && map[hY][col-1]<=59 && horizontalDistance< nearestDistance) {
			                        rayHitCol= col-1;
			                        rayHitRow= hY;
			                        nearestDistance= horizontalDistance;
			                        // Here horizontalDistance also takes the corrected value.
			                        rayDistance= horizontalDistance= horizontalDistance * trig.cosineTable[TrigMath.normalizeAngle(Math.abs(rayAngle - heading))] >> 10;
			                        // Mirrored so the texture reads the same way from both sides
			                        // of a wall.
			                        textureColumn= (1024-(tmpY%1024))>>4;
			                        rayHitWallX= col<<10;
			                        rayHitWallY= tmpY;
			                        break;
			                    }
	                    }catch(Exception ex){
	                    	break;
	                    }
	                }
	            }
	        }       
	        
	        // South ray
	        if(rayAngle >90 && rayAngle<270) {
	            for(int row=tileY+1;row<map.length;row++) {
	                if((tmpX=playerX+((playerY-(row<<10))*trig.sineTable[rayAngle]/trig.cosineTable[rayAngle]))>0 && tmpX<(map[0].length<<10)){
	                    // The row gap divided by the cosine of the angle's offset from 180
	                    // degrees.
	                    int dis= ((Math.abs(playerY - (row<<10)))<<10)/trig.cosineTable[Math.abs(180-rayAngle)];
	                    int hX= tmpX>>10;
	                	try{
		                    if(map[row][hX]>=40 && map[row][hX]<=59 && dis< nearestDistance){
		                        rayHitCol= hX;
		                        rayHitRow= row;
		                        rayDistance=dis* trig.cosineTable[TrigMath.normalizeAngle(Math.abs(rayAngle - heading))] >> 10;
		                        textureColumn= (1024-(tmpX%1024))>>4;
		                        rayHitWallX= tmpX;
		                        rayHitWallY= row<<10;
		                        break;
		                    }
	                	}catch(Exception ex){
	                    	break;
	                    }	                	
	                }            
	            }
	        }
		            
	        // North ray
	        else if((rayAngle >=0 && rayAngle<90)||(rayAngle> 270 && rayAngle<=360)) {
	            for(int row=tileY;row>0;row--) {
	                if((tmpX=playerX+((playerY-(row<<10))*trig.sineTable[rayAngle]/trig.cosineTable[rayAngle]))>0 && tmpX<(map[0].length<<10)){
	                	// Both cases use the cosine of the angle's offset from straight north.
	                	if(rayAngle>=0 && rayAngle<90) horizontalDistance= Math.abs(playerY - (row<<10))*1024/trig.cosineTable[rayAngle];
	                	if(rayAngle> 270 && rayAngle<360) horizontalDistance= Math.abs(playerY - (row<<10))*1024/trig.cosineTable[360-rayAngle];
	                    int hX= tmpX>>10;
	                    
	                    try{
		                    if(map[row-1][hX]>=40 && map[row-1][hX]<=59 && horizontalDistance< nearestDistance) {   
		                        rayHitCol= hX;
		                        rayHitRow= row-1;
		                        rayDistance=horizontalDistance* trig.cosineTable[TrigMath.normalizeAngle(Math.abs(rayAngle - heading))] >> 10;
		                        textureColumn= (tmpX%1024)>>4;
		                        rayHitWallX= tmpX;
		                        rayHitWallY= row<<10;
		                        break;
		                    }
	                    }catch(Exception ex){
	                    	break;
	                    }
	                }
	            }
	        }
     
		  	 // ------- Detect enemies in the player's line of sight
		  	 for(int enemy=0;enemy<enemyCount;enemy++) {
		  		 // Entities nearer than half a tile or beyond maxDist are never marked in sight.
		  		 if(entityType[enemy]>-1 && entities[enemy][1]>512 && entities[enemy][1]<= maxDist) {	  			 
			  		 // Half-width of the sight test: 10 degrees, or 5 beyond two tiles.
			  		 int deflect=10;
			  		 if(entities[enemy][1]>2048) deflect=5;
			  		 if(rayAngle == TrigMath.normalizeAngle(entities[enemy][0]-deflect-1)||rayAngle == TrigMath.normalizeAngle(entities[enemy][0]-deflect)){
        			   if(entities[enemy][1]<rayDistance) leftOutline[enemy]=true;
        		   }
		  			 if(rayAngle == TrigMath.normalizeAngle(entities[enemy][0]+deflect+1)||rayAngle == TrigMath.normalizeAngle(entities[enemy][0]+deflect)){
				  			 if(entities[enemy][1]<rayDistance) rightOutline[enemy]=true;
				  	 }        	 
			  		 if(leftOutline[enemy]==true && rightOutline[enemy]==true) {
			  			 inSight[enemy]= true;   
				  				 if(entities[enemy][4]==1) {
				  					attacking[enemy]=true; 
				  				}			  					
			  		 }
	         
		  		 }
		  	 }
		  	 // Calculate wall slice height and position
		  	 sliceHeight = (1536*(1024))/rayDistance;
		  	 // Starting indexes of the slice: ceilingY walks down from the centre row 80, and
		  	 // floorY walks up from row 79, both in this column.
		  	 ceilingY = (framebuffer.length/2)+column;
		  	 floorY = (framebuffer.length/2)+column-viewWidth;
        
		  	 // Render walls	  	
		  	 for (int row=0;row<sliceHeight>>5;row++) {
		  		 try {
		  			if(ceilingY<=viewRows*viewWidth) {
		  				int tmp1;
		  				// The upper texture half (rows 31 down to 0) fills above the centre and
		  				// the lower half (31 to 62) fills below. Only pixels with the top alpha
		  				// bit set, so negative ints, are written. With 48 rows, row 47 samples
		  				// texture rows 62 and 0.
		  				if((tmp1= wallTextures[map[rayHitRow][rayHitCol]-40][((31+(31*row)/(((sliceHeight>>5)-1)))<<6)+textureColumn])<0){
			  		        framebuffer[ceilingY]=tmp1;
			  		        if(column<viewWidth-1) framebuffer[ceilingY+1]=tmp1;
			  		        if(column<viewWidth-2) framebuffer[ceilingY+2]=tmp1;
		  				}
		  		        // The pointer advances even when a texel is skipped, keeping the texture
		  		        // aligned to screen rows.
		  		        ceilingY+= viewWidth;          
		  			}	           
		  			if(floorY>=0) {
		  				int tmp2;
		  				if((tmp2= wallTextures[map[rayHitRow][rayHitCol]-40][((31-(31*row)/(((sliceHeight>>5)-1)))<<6)+textureColumn])<0){
			  		    	framebuffer[floorY]=tmp2;
			  		    	if(column<viewWidth-1) framebuffer[floorY+1]=tmp2;
			  		    	if(column<viewWidth-2) framebuffer[floorY+2]=tmp2;
		  				}
		  				floorY-=viewWidth;
		  			}
		  		} catch (Exception ex) {
		  			break;
		  		}
		  	 }

		  	 // Floor casting (starting below the wall slice and going down the screen row by row)
		  	 if((view_row= (ceilingY-column)/viewWidth)<viewRows) {
		  		 int deltaX, deltaY;  
		  		 for(int row=view_row;row<viewRows;row++) {
		  			 int wallDis;		
		  			 // rowDistances runs from 48000 just below the centre to 600 at the bottom
		  			 // row: 160*600/(2*(r+81)-160). Rows at or above crossY use the farthest
		  			 // value.
		  			 if(row<=crossY) wallDis= rowDistances[0];
		  			 else wallDis= rowDistances[row-centerY-1];
		  			 // The floor point lies on the line from the player to the wall hit, scaled by
		  			 // the row's distance over the ray's distance.
		  			 deltaX = playerX + (((rayHitWallX - playerX) * wallDis) / rayDistance);
		  			 deltaY = playerY + (((rayHitWallY - playerY) * wallDis) / rayDistance);
	                   // Points outside the map are clamped to a fixed tile so the texel lookup
	                   // stays in the table.
	                   if(deltaX<0||deltaY<0){
	                	   deltaX=1024;
	                	   deltaY=1024;
	                   }
	                   if(deltaX>>10>=map[0].length||deltaY>>10>=map.length) {
	                	   deltaX=(map[0].length-1)<<10;
	                	   deltaY=(map.length-1)<<10;
	                   }
		  			 // 1024 units >>4 gives 64 texels, so the floor texture repeats once per tile.
		  			 int floorOffsetX = (deltaX >> 4) % 64;
		  			 int floorOffsetY = (deltaY >> 4) % 64;
        
		  			 int floorBufferOffset = (row * viewWidth) + column;
		  			 // The ceiling row mirrors the floor row about the centre: row r pairs with
		  			 // viewHeight-r-1.
		  			 int ceilBufferOffset = ((viewHeight-row-1) * viewWidth) + column;
		  			 try {
		  				 framebuffer[floorBufferOffset] = floorColors[((floorOffsetY<<6)+floorOffsetX)];
		  				 framebuffer[ceilBufferOffset] = ceilingColors[((floorOffsetY<<6)+floorOffsetX)];
		  				 for(int n=1;n<3;n++) {
		  					 if(column<viewWidth-n) {
		  						 framebuffer[floorBufferOffset+n] = framebuffer[floorBufferOffset];
		  						 framebuffer[ceilBufferOffset+n] = framebuffer[ceilBufferOffset];	  				 
		  					 }
		  				 }
		  				 
		  			 } catch(Exception ex) {ex.printStackTrace();}
		  		 }
		  	 }		  
	    }
	}
	 
	 /**
	  * Runs only while playing. It picks the nearest in-sight hostile under the crosshair as the
	  * shot's target, rolls enemy hits on the player, spends ammo, and kills the target.
	  */
	 private void updateCombat() {
	     if (playing) {
	         target = -1;
	         targetDist = 99999;
	         for (int en=0;en<enemyCount;en++) {
	        	 
	             if(firing && inSight[en] && entities[en][4]>0 && entities[en][1]< targetDist) {
	                 // The target window is the enemy's angle ±7 degrees, each end passed through
	                 // addAngles with 90-heading before being compared with 90. Among matches, the
	                 // nearest by distance wins.
	                 if(90>trig.addAngles(entities[en][0]-7,90-heading) && 90<trig.addAngles(TrigMath.normalizeAngle(entities[en][0]+7),90-heading) &&
	                    (target== -1 || (target!=-1 && entities[en][1]<entities[target][1]))) {
	                     target= en;
	                     targetDist= entities[en][1];
	                 }
	             }
	             
	        	 // An attacking enemy in attack state 1, 2 or 4 hits with a 1-in-40 chance per
	        	 // frame, costing 5 health. Reaching 0 starts render's death sequence.
	        	 if(attacking[en] && (entities[en][5]==1 || entities[en][5]==2 || entities[en][5]==4) && (Math.abs(random.nextInt() % 40))==0) {	            	            	
	            	enemyShot=true;
		            health-=5;
		            if(health<0) health=0;	         
	        	 }
	         }   
	         if(firing) {         	  
	        	 // One round is used per frame while fire is held, hit or not.
	        	 ammo--;
	        	 if(ammo<0) {
	        		 ammo=0;
	        		 firing=false;
	        	 }
	        	 if(midlet.efektdurumu){
	        		 playShotSound(); 
	        	 }
	         }    	 
	         
	         if(firing && target!= -1) {
	        	 // Kill targeted enemy
	        	 entities[target][4]=0;
	        	 entities[target][5]=0;
	        	 entities[target][6]=-1;
	        	 entityType[target]=6;
	        	 chasing[target]=false;
	        	 attacking[target]=false;
	        	 animated[target]=false;
	        	 score+=100;
	         }
	     }
	 }

	 /**
	  * Rebuilds the far-to-near list of in-sight entities and advances animation frames. It plays
	  * the shot sound, vibrates, and removes entities whose one-shot animation finished.
	  */
	 private void updateAnimations(){
	     visibleCount=-1;
	     animTick++;
	     if (animTick== 8){
	         animTick= 0;
	        }
	     for(int enemy=0;enemy<enemyCount;enemy++) {
	    	
	         // Keep visible enemies sorted from far to near
	         if(entityType[enemy]>-1 && inSight[enemy]) {
	             visibleCount++;
	             int index;        		
	             if(visibleCount==0) index= 0;
	             else {
	            	 index= visibleCount;
	                 for(int a=visibleCount-1;a>=0;a--) {				
	                	 if(entities[enemy][1]>entities[sortedEnemies[a]][1]) {
	                		 index= a;
	                	 }
	                 }
	                 if(index<visibleCount) {
		                 for(int b=visibleCount-1;b>=index;b--) {
		                	 sortedEnemies[b+1]=sortedEnemies[b];
		                 }
	                 }
	             }
	             sortedEnemies[index]=enemy;
	         }
	    	 
	         // Looping states 1, 2, 4 and 6 advance only when animTick is 1; one-shot states 0, 3,
	         // 5 and 7 advance every frame. Only alive entities animate, and only while playing.
	         if(playing && alive[enemy] && ((animTick== 1 && (entities[enemy][5]==1 || entities[enemy][5]==2 || entities[enemy][5]==4 || entities[enemy][5]==6)) ||
	        		 (entities[enemy][5]==0 || entities[enemy][5]==3 || entities[enemy][5]== 5 || entities[enemy][5]== 7))){
	             entities[enemy][6]+=1;	             
	             
				// The shot sound plays on the first frame of each attack-loop cycle, when that
				// setting is on.
				if(attacking[enemy] && (entities[enemy][5]==1 || entities[enemy][5]==2 || entities[enemy][5]==4 || entities[enemy][5]==6) &&
					entities[enemy][6]==1) {
					if(midlet.efektdurumu) {
						 playShotSound();  
					}
				}

	             // A one-shot animation vibrates for 250 ms on its frame 1 when
	             // midlet.titresimdurumu is set.
	             if(entities[enemy][6]==1 && looping[entities[enemy][5]]==false && midlet.titresimdurumu){
	            	 Display.getDisplay(midlet).vibrate(250);
	             }	             
	             // A finished one-shot animation holds its last frame and removes the entity. For
	             // a killed enemy the frames run -1→0→1→2→3, and at 3 it is gone.
	             if(entities[enemy][6]==frameCounts[entities[enemy][5]] && looping[entities[enemy][5]]==false) {
	                 entities[enemy][6]= frameCounts[entities[enemy][5]]-1;
	                 entities[enemy][5]= 0;
	                 alive[enemy]=false;
	                 entityType[enemy]=-1;
	             }
	             if(entities[enemy][6]==frameCounts[entities[enemy][5]] && looping[entities[enemy][5]]==true) entities[enemy][6]= 0;
	         }
	        
	     }        
	 }

	 /**
	  * Scales each sorted in-sight sprite into the framebuffer, then switches attacking enemies to
	  * their firing sprites, frees the spawned slot once that enemy is gone, and marks the screen
	  * centre.
	  */
	 private void drawSprites() {// ------- Loading/displaying sprites
	     for(int e=0;e<visibleCount+1;e++) {
	         int ent= sortedEnemies[e];
	         if(entityType[ent]>-1 && inSight[ent]) {
	             // A new 64x64 buffer per sprite per frame. Frame f is read from y = f*64 of a
	             // vertical strip.
	             int[] sprite= new int[ 64*64];
	             spriteImages[entityType[ent]].getRGB(sprite,0,64,0, entities[ent][6]*64, 64, 64);
	             // Size shrinks with distance: at 1024 units height is 3072, so 96 rows high and
	             // 96 pixels wide (two halves of height>>6).
	             int height=3145728/entities[ent][1];
	             // Screen column of the sprite's centre. An entity straight ahead is 30 degrees
	             // past viewStart, giving column 64.
	             int buffStart = TrigMath.normalizeAngle(entities[ent][0] - viewStart) * viewWidth / fov;
	             int sBufferOffsetTop=centerY+(height>>6);
	             int spriteOffset=0;	

			   // Sprite sway
			   if(Math.abs(swayPhase)==swayMax) {
				   swayDir= -swayDir;
			   }
			   swayPhase += swayDir;
			   int sway= swayPhase;
			   if(animated[ent]==false) sway= 0;

	             // Rows are drawn from the sprite's bottom upward, starting centerY+(height>>6)
	             // below the top. Each row is drawn outward from the centre: texels 32+ go right
	             // and 31- go left.
	             do{
	            	int sBufferOffset= sBufferOffsetTop * viewWidth + buffStart;
		            int sBufferOffset2= (sBufferOffsetTop * viewWidth + buffStart) - 1;
		            int spriteOffsetX=0;                           
		            do {
		                try {
		                    int tmp= sprite[(63-(spriteOffset<<6)/(height>>5)<<6)+32+(spriteOffsetX <<6)/(height>>5)];
		                    int tmp2= sprite[(63-(spriteOffset<<6)/(height>>5)<<6)+31-(spriteOffsetX <<6)/(height>>5)];		                   
		                    // sprite[0] is the transparent colour. The bounds tests keep each half
		                    // on the sprite's own screen row, and an index outside the buffer ends
		                    // that row.
		                    if (tmp != sprite[0] && (sBufferOffset +sway-(sBufferOffsetTop * viewWidth))<viewWidth) framebuffer[sBufferOffset+sway] = tmp;
		                    if (tmp2 != sprite[0] && (sBufferOffset2 +sway-(sBufferOffsetTop * viewWidth))>=0) framebuffer[sBufferOffset2+sway] = tmp2;
		                } catch (Exception ex) {break;}
		                sBufferOffset++;
		                sBufferOffset2--;
		                spriteOffsetX++;
		            } while(spriteOffsetX< (height>>6));
		            sBufferOffsetTop--;
		            spriteOffset++;
	             }while (spriteOffset< (height>>5));
			        
	         }
	     }
	     // Attacking enemies switch to their firing sprite and attack-loop state: 0→7 (state 1),
	     // 1→8 (state 2), 10→11 (state 4). A state of -1 first resets the frame to 0.
	     for(int ent=0;ent<enemyCount;ent++) {
	    	 
	    	 if(attacking[ent]) {	    		 
		    	 if(entities[ent][5]==-1) entities[ent][6]=0;
		    	 
		         if(entityType[ent]==0) {entityType[ent]=7;entities[ent][5]=1; alive[ent]=true;}
	        	 if(entityType[ent]==1) {entityType[ent]=8;entities[ent][5]=2; alive[ent]=true;}
	        	 if(entityType[ent]==10) {entityType[ent]=11;entities[ent][5]=4; alive[ent]=true;}
	        	 if(entityType[ent]==15) {entityType[ent]=16;entities[ent][5]=6; alive[ent]=true;}
	    	 }
	    		 	    	
	     }
	     
        // The spawned enemy is always the last slot, so once it is no longer alive its slot is
        // released for spawnEnemy.
        if(activeSpawns>0 && alive[enemyCount-1]==false) {
        	enemyCount--;
        	activeSpawns--;
        }         
	     // A single red pixel at the view centre, drawn after the sprites so it stays on top.
	     framebuffer[centerIndex]=0xffff0000;
	 }
	 
	 /**
	  * Key events are ignored while loading. The left soft key or * returns to the menu, and the
	  * right soft key or # ends the game through endGame.
	  */
	 public final void keyPressed(int keyCode) {
		 if(loading==false)
		   {
		  if(keyCode ==softLeftKey|| keyCode == KEY_STAR)
		  {
		  running= false;
		  playing = false;
		  // leaving stops hideNotify from stopping the music when the menu takes the display.
		  leaving = true;	
		  midlet.menuScreen.selectedItem = 0;
	      midlet.menuScreen.scrollOffset = 0;
		  midlet.menuScreen.start();
  		  midlet.menuScreen.setFullScreenMode(true); 
  		  Display.getDisplay(midlet).setCurrent(midlet.menuScreen);
  		  midlet.menuScreen.active = true;
		  }
		  if( keyCode == softRightKey|| keyCode == KEY_POUND )
		  {
			 running= false;
			 playing = false;
			 finished=true;
			 endGame();
		  }
		   }
	 }
	 
	 /**
	  * Rebuilds the level from LevelData. It sizes every entity array to the level's entity count
	  * plus maxSpawns, restores the start values, and registers one entity per placement tile in
	  * row-major order.
	  */
	 private void initLevel(){	
	     heading= 0;
	     map = LevelData.getLevelMap(level);
	     // The count must cover every placement tile in the map, since each one takes the next id.
	     enemyCount= LevelData.getLevelEntityCount(level);
	     levelEnemyCount = LevelData.getLevelEnemyCount(level);
	     // The spare maxSpawns slots after the level's entities are where spawnEnemy places
	     // enemies.
	     int capacity= enemyCount+maxSpawns;
	     entityIndex= new int[map.length][map[0].length];
	     entities= new int[capacity][7]; 
	     inSight= new boolean[capacity];
	     chasing = new boolean[capacity];
	     attacking= new boolean[capacity];
	     alive = new boolean[capacity];
	     pickup = new boolean[capacity];
	     animated= new boolean[capacity];
	     entityType= new int[capacity];
	     sortedEnemies= new int[capacity];
	     
	     score= startScore;
	     ammo=  startAmmo;
	     health= startHealth;
	     lives = startLives;
	     keys= 0;       
	     firing= false;
	     enemyShot= false;
	     missionOver=false;
	     // Set here, so play resumes as soon as a restarted level is built.
	     playing=true;
	     int id=-1;
	     for(int row=0;row<map.length;row++){
	         for(int col=0;col<map[row].length;col++) {
	        	 
	             // Code 20 places a type-0 enemy and 21 a swaying type-1 enemy, both hostile.
	             // Codes 30 to 35 place pickups of types 2, 3, 4, 5, 13 and 14.
	             if(map[row][col]== 20) {	           	  
		        	 id++;
	            	 entityIndex[row][col]=id;
	                 // Tile centre in world units: row 3 gives 3*1024+512 = 3584.
	                 entities[id][2]= (row<<10)+512;
	                 entities[id][3]= (col<<10)+512;
	                 alive[id]=true;
		        	 pickup[id]=false;
		        	 entities[id][4]=1;
		        	 entities[id][5]=-1;
		        	 entities[id][6]=0;
		        	 chasing[id]=false;
		        	 entityType[id]=0;
		        	 animated[id]=false;
	             }		     
	             else if(map[row][col]== 21 ) {	         	 
		        	 id++;
		        	 entityIndex[row][col]=id;
	                 entities[id][2]= (row<<10)+512;
	                 entities[id][3]= (col<<10)+512;
	                 alive[id]=true;
		        	 pickup[id]=false;
		        	 entities[id][4]=1;
		        	 entities[id][5]=-1;
		        	 entities[id][6]=0;
		        	 chasing[id]=false; 
		        	 entityType[id]=1;
		        	 animated[id]=true;
	             }
	             else if(map[row][col]== 30) {
		        	 id++;
		        	 entityIndex[row][col]=id;
	                 entities[id][2]= (row<<10)+512;
	                 entities[id][3]= (col<<10)+512;
	                 alive[id]=false;
		        	 pickup[id]=true;
		        	 entities[id][4]=0;
		        	 entities[id][5]=-1;
		        	 entities[id][6]=0;
		        	 chasing[id]=false; 
		        	 entityType[id]=2;
		        	 animated[id]=false;
	             }
	             else if(map[row][col]== 31) {
	            	 
		        	 id++;
	            	 entityIndex[row][col]=id;
	                 entities[id][2]= (row<<10)+512;
	                 entities[id][3]= (col<<10)+512;
	                 alive[id]=false;
		        	 pickup[id]=true;
		        	 entities[id][4]=0;
		        	 entities[id][5]=-1;
		        	 entities[id][6]=0;
		        	 chasing[id]=false; 
		        	 entityType[id]=3;
		        	 animated[id]=false;
	             }
	             else if(map[row][col]== 32) {
	            	 
		        	 id++;
	            	 entityIndex[row][col]=id;
	                 entities[id][2]= (row<<10)+512;
	                 entities[id][3]= (col<<10)+512;
	                 alive[id]=false;
		        	 pickup[id]=true;
		        	 entities[id][4]=0;
		        	 entities[id][5]=-1;
		        	 entities[id][6]=0;
		        	 chasing[id]=false; 
		        	 entityType[id]=4;
		        	 animated[id]=false;
	             }
	             else if(map[row][col]== 33) {
	            	 
		        	 id++;
	            	 entityIndex[row][col]=id;
	                 entities[id][2]= (row<<10)+512;
	                 entities[id][3]= (col<<10)+512;
	                 alive[id]=false;
		        	 pickup[id]=true;
		        	 entities[id][4]=0;
		        	 entities[id][5]=-1;
		        	 entities[id][6]=0;
		        	 chasing[id]=false; 
		        	 entityType[id]=5;
		        	 animated[id]=false;
	             }	             
	             else if(map[row][col]== 34) {
	            	 
		        	 id++;
	            	 entityIndex[row][col]=id;
	                 entities[id][2]= (row<<10)+512;
	                 entities[id][3]= (col<<10)+512;
	                 alive[id]=false;
		        	 pickup[id]=true;
		        	 entities[id][4]=0;
		        	 entities[id][5]=-1;
		        	 entities[id][6]=0;
		        	 chasing[id]=false; 
		        	 entityType[id]=13;
		        	 animated[id]=false;
	             }
	             else if(map[row][col]== 35) {
	            	 
		        	 id++;
	            	 entityIndex[row][col]=id;
	                 entities[id][2]= (row<<10)+512;
	                 entities[id][3]= (col<<10)+512;
	                 alive[id]=false;
		        	 pickup[id]=true;
		        	 entities[id][4]=0;
		        	 entities[id][5]=-1;
		        	 entities[id][6]=0;
		        	 chasing[id]=false; 
		        	 entityType[id]=14;
		        	 animated[id]=false;
	             }	             	               
	             else if(map[row][col]== 10) {
	                 // Code 10 places the player at that tile's centre.
	                 playerX= (col<<10)+512;
	                 playerY= (row<<10)+512;
	                 tileX= playerX>>10;     
	                 tileY= playerY>>10;    
	             }
	         }
	     }    
	 }

	 
	 /**
	  * Reads the seven wall textures (texture k serves map code 40+k), the ceiling and floor
	  * textures, and this level's minimap cell. It then precomputes the floor distances.
	  */
	 private void loadTextures() {
	    
	    String[] files={"/resimler/trd00.png","/resimler/trd01.png","/resimler/trd02.png","/resimler/trd03.png",
	        	"/resimler/trd04.png","/resimler/trd05.png","/resimler/trd06.png"
	    };    
	    wallTextures= new int[files.length][64*64];
	    ceilingColors = new int[64*64];
	    floorColors= new int[64*64];
	    
	    try {
	        for(int file=0;file<files.length;file++) {
	            Image.createImage(files[file]).getRGB(wallTextures[file],0,64,0,0,64,64);
	        }
	        Image.createImage("/resimler/trz00.png").getRGB(ceilingColors,0,64,0,0,64,64);
	        Image.createImage("/resimler/trz01.png").getRGB(floorColors,0,64,0,0,64,64);
	        // Cuts the 32x32 cell for the current level from a horizontal strip; level 3 starts at
	        // x 64.
	        mapImg= Image.createImage(Image.createImage("/resimler/katharitalari.png"),(level-1)*32,0,32,32,Sprite.TRANS_NONE);
	    }
	    catch (Exception ex){}

	    // Precompute floor casting distances
	    rowDistances = new int[centerY];
	    for (int row=0;row<centerY;row++){
	        // Row 0 (just below the centre) gives 96000/2 = 48000, and row 79 gives 96000/160 =
	        // 600.
	        rowDistances[row]= (viewHeight*600)/(2*(row+centerY+1)-viewHeight);
	    }
	 }
	 
	 /**
	  * Stops the midlet's music when the canvas reappears paused; otherwise it requests a repaint.
	  */
	 public final void showNotify(){

		 if(paused){
			try{
				midlet.musicPlayer.stop();				
			} catch(Exception ex){}	    					
		}
		
		 if(!paused){
		        	 repaint();
		 }
	 }
	 
	 /**
	  * Stops the game loop and releases the images when the canvas loses the display. The music is
	  * stopped only when the game was left without going through the menu or endGame path.
	  */
	 public final void hideNotify(){
		 
	        running = false;
	        playing = false;
	        if(midlet.muzikdurumu && !leaving)
	        {
	         	try {
	         		midlet.musicPlayer.stop();
	         	}catch(Exception ex){}
	        }
	        levelCompleteImg=null; 
	        newLevelImg=null;
	        gunImg=null;
	        fireImg=null;
	        spriteImages[0]=null; 
	        spriteImages[1]=null;
	        spriteImages[2]=null;
	        spriteImages[3]=null;
	        spriteImages[4]=null;
	        spriteImages[5]=null;
	        spriteImages[6]=null;
	        spriteImages[7]=null;
	        spriteImages[8]=null;
	        spriteImages[10]=null;
	        spriteImages[11]=null;
	        spriteImages[13]=null;
	        spriteImages[14]=null;
	        redFilterImg=null;
	        missionDoneImg =null;
	        gameOverImg =null;
	        bigDigitsImg =null;
	        smallDigitsImg =null;
	        digitSepImg =null;
	        mapImg =null; 
	        // Reset so the next hide stops the music again unless leaving is set anew.
	        leaving=false;
	        gameThread = null;
	        
	 }

	 /**
	  * Each shot cycles the player through deallocate and prefetch before starting it for one
	  * loop. Any media error is ignored, so a shot can go silent without affecting play.
	  */
	 private void playShotSound() {
 		try {
 			midiPlayer.deallocate();
 			midiPlayer.prefetch();
 			
 			midiPlayer.setLoopCount(1);
 			midiPlayer.start();
 			
 		} catch(Exception ex2){}
 	}
 
	 /**
	  * Shows the word "Loading" in the midlet's bitmap font above a progress bar 100 pixels wide
	  * that grows one pixel per pass, drawn on the canvas before assets load.
	  */
	 private void showLoadingScreen() {
		 Graphics g= getGraphics();
         int x_offset, y_offset;

         // A failed font load leaves fontImg null, and the first drawRegion below then throws.
         try{ fontImg= Image.createImage(midlet.font1resmi); 	 } 	  
    	 catch (Exception ex){}
         
    	 x_offset= (getWidth()-100)/2;
    	 y_offset= getHeight()-25;
         int index;
     
         String title="Loading";
         String fontChars= midlet.font1harfleri;
         int dispX, dispY;
         dispX= (getWidth()-(title.length()*midlet.font1genisligi))/2;
         dispY= y_offset-20;
         for(int progress=0;progress<100;progress++){
        	 g.setColor(0);
	         g.fillRect(0,0,getWidth(),getHeight());
             for(int i=0; i<title.length(); i++) {
               // A character's cell comes from its index in midlet.font1harfleri. With 10
               // characters per row, index 12 is column 2, row 1.
               index= fontChars.indexOf(title.substring(i,i+1).toUpperCase());
               g.drawRegion(fontImg,(index%midlet.font1satirindakiharfadedi)*midlet.font1genisligi,(index/midlet.font1satirindakiharfadedi)*midlet.font1yuksekligi,midlet.font1genisligi, midlet.font1yuksekligi,Sprite.TRANS_NONE,dispX+i*midlet.font1genisligi,dispY,Graphics.TOP|Graphics.LEFT);
		     }
		    g.setColor(0x004080);
		    g.drawLine(x_offset,y_offset,x_offset+progress, y_offset);
		    g.setColor(0x0080ff);
		    g.drawLine(x_offset,1+y_offset,x_offset+progress, 1+y_offset);
		    g.drawLine(x_offset,2+y_offset,x_offset+progress, 2+y_offset);
	        flushGraphics();
        g.setColor(0);
        // Repeated one-pixel draws pad out each of the 100 passes, stretching the bar's growth
        // over visible time.
        for(int i=0; i<1000; i++){
            g.drawLine(0,0,1,0);                
        }        
       }
       
       fontImg= null;
       
	 }
	 
	 /**
	  * Starts from -6 and -7, then probes codes -127 to 126 with getKeyName. Codes it rejects by
	  * throwing are skipped, and names containing "SOFT" with "1" or "2" set the left or right
	  * key. A later match overrides an earlier one.
	  */
	 private void detectSoftKeys() {
	 	    softLeftKey=-6;
	 	    softRightKey= -7;        
	     for(int i=-127;i<127;i++){
	             boolean ok=true;
	             try{
	                 this.getKeyName(i);
	             }
	             catch(Exception e){
	                 ok= false;
	             }
	             if(ok && this.getKeyName(i).toUpperCase().indexOf("SOFT")>=0 ){
	                     if(this.getKeyName(i).indexOf("1")>=0) {
	                        softLeftKey= i;
	                     }
	                     else if(this.getKeyName(i).indexOf("2")>=0) {
	                    	 softRightKey= i;
	                     }
	             }
	     }    
	 }

	 /**
	  * Sets leaving so hideNotify keeps the music playing, clamps totalScore to 10000 + score
	  * within 10000–99999, and shows the story screen. A score of 1300 gives 11300.
	  */
	 private void endGame() {
		 leaving=true;
		 
		   totalScore=10000+score;
		   if(totalScore<10000) totalScore=10000;
		   if(totalScore>99999) totalScore=99999;
		   
		   midlet.storyScreen.start(); 
		   midlet.storyScreen.setFullScreenMode(true); 
		   Display.getDisplay(midlet).setCurrent(midlet.storyScreen);
		   
	 }
	 
}
