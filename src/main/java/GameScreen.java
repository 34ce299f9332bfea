/*
 * Runs one in-game screen on a 240x320 display: it loads each level's images and text, updates and
 * draws every frame into an off-screen buffer, reads keys, and moves between the level intro,
 * play, pause, level-up, game-over and win screens. The constructor loads the text tables and
 * calls resetGame; startGame loads the current level's assets and calls startLevel, and only then
 * does paint draw real frames. paint picks a screen from the hero state and the flags levelEnded,
 * gameOver, gameWon and gameFinished. Three scroll layers, one hero, one pickup and 25 enemy slots
 * are shared by all steps, while inputDelay counts frames in which keys are ignored.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
   /**
    * Set by onKeyPress on canvas screen state 9 from level 3 on for any key but -6, and cleared
    * when a fire press starts an attack on the gameplay screen.
    */
   public boolean fireHeld;
   /**
    * Stays false until startGame has loaded everything; while false, paint draws only the black
    * "Loading.." frame.
    */
   private boolean loaded = false;
   private SpriteLoader enemySprites;
   private SpriteLoader healthSprites;
   /**
    * Six font images, each copied from canvas.loadedImage straight after a loadFontImage call;
    * slot 3 is filled by loadLevelBackgrounds and replaced per level by loadLevelUpPoster.
    */
   public Image[] fontImages;
   /**
    * Slots 0 and 1 are image layers drawn with drawScrolling; slot 2 is the platform sprite layer,
    * whose bgLeft/bgRight pair holds two side-by-side segments with their collision tiles. Its
    * bgLeft.y also converts the hero's and enemies' posY into screen y throughout this class.
    */
   private LevelScroller[] backgrounds;
   private PlayerCharacter[] hero;
   private Follower[] projectiles;
   /**
    * 25 reusable enemy slots; an inactive slot is free for spawning, and on the last level slot 0
    * holds the boss, so minion spawning starts searching at slot 1.
    */
   private Runner[] enemies;
   public GameScreenCanvas canvas;
   private Image frameBuffer;
   /**
    * 0/1 latches so layoutText runs once per level-up screen and once per end screen instead of on
    * every painted frame.
    */
   private int levelTextShown = 0;
   private int endTextShown = 0;
   /**
    * Time per frame used by the level timer: each frame adds this to a running product until 999
    * is reached; 80 during the intro, 65 otherwise.
    */
   private int frameTime;
   private String[] levelUpLines;
   private String[] tutorialLines;
   private String[] endLines;
   private Image hudBackdrop;
   private Image levelUpBanner;
   private Image gameOverBackdrop;
   /**
    * Black panel that slides in from the top; its height dropping to 0 marks the panels as fully
    * opened again, which onKeyPress tests before moving on to the next level.
    */
   private Bounds infoPanel;
   /**
    * Black panel that slides in from the bottom and moves with infoPanel.
    */
   private Bounds opponentPanel;
   private Bounds playerStatsPanel;
   /**
    * panelsClosing is true while the panels slide together; panelsClosed is true once the
    * text/poster phase of an end screen is reached.
    */
   private boolean panelsClosing;
   private boolean panelsClosed;
   /**
    * Pause menu row: 0 Resume, 1 Sound, 2 Main Menu; 4 means the exit confirmation is open.
    */
   private int pauseSelection;
   /**
    * Frames counted since the last time unit; reset whenever elapsedTime advances.
    */
   private int tickCounter;
   /**
    * Time units since the level began; compared with levelDuration for level end and the progress
    * bar.
    */
   private int elapsedTime;
   private int levelDuration;
   /**
    * Frames left during which keys are ignored; paint lowers it by one per loaded frame, and
    * screen changes set it to hold off input briefly.
    */
   private int inputDelay = 5;
   /**
    * Values of elapsedTime at the last enemy spawn and the last pickup spawn, used to space out
    * later spawns.
    */
   private int lastSpawnTime;
   private int lastPickupTime;
   /**
    * Points per kill up to the kill target; kills beyond the target give bonusPoints to the bonus
    * instead.
    */
   private int killPoints;
   private int bonusPoints;
   /**
    * Number of active enemy slots; spawns raise it and every gameplay frame recounts it from the
    * slots.
    */
   private int activeEnemies;
   /**
    * Index into tutorialLines that drawHint shows; indices 1 and 4 also show the following line.
    */
   private int hintIndex;
   public boolean hintVisible;
   /**
    * One-shot latches so each tutorial hint appears at most once until resetGame or a level end
    * clears them.
    */
   private boolean hint0Shown;
   private boolean hint1Shown;
   private boolean hint3Shown;
   private boolean hint4Shown;
   private boolean hint7Shown;
   private boolean hint6Shown;
   private boolean gameFinished;
   public boolean paused;
   private boolean scoreSummaryShown;
   private boolean levelEnded;
   private boolean gameOver;
   private boolean gameWon;
   public boolean finalCutsceneSeen;

   /**
    * Assigns canvas before anything else because resetGame, called last, loads font images through
    * it; the three text tables must be filled before any end screen lays them out.
    */
   public GameScreen(GameScreenCanvas canvas) {
      canvas.loadedImage = null;
      this.loaded = false;
      this.canvas = canvas;
      this.backgrounds = new LevelScroller[3];
      this.hero = new PlayerCharacter[1];
      this.projectiles = new Follower[1];
      this.enemies = new Runner[25];
      this.levelUpLines = new String[4];
      this.tutorialLines = new String[8];
      this.endLines = new String[4];
      this.infoPanel = new Bounds();
      this.opponentPanel = new Bounds();
      this.playerStatsPanel = new Bounds();
      this.fontImages = new Image[6];
      this.healthSprites = new SpriteLoader((short)0);
      this.enemySprites = new SpriteLoader((short)0);
      // Every frame is drawn into this 240x320 image and then copied to the screen in one
      // drawImage call.
      this.frameBuffer = Image.createImage(240, 320);
      // The arrays hold 4, 8 and 4 lines; a file with more lines before its '#' line makes
      // loadTextFile throw and take its alert path.
      this.loadTextFile("Text/LevelupText.txt", this.levelUpLines);
      this.loadTextFile("Text/IngameHintText.txt", this.tutorialLines);
      this.loadTextFile("Text/GameOverText.txt", this.endLines);
      this.pauseSelection = 0;
      GameMidlet.paused = false;
      this.resetGame();
   }

   /**
    * Fills sprite group 3 with the enemy frames for the current level: levels 0, 1 and 3 share the
    * fireball set, level 2 and level 4 each have their own. Any other level value loads nothing
    * and keeps the previous set. checkBulletHit reads this group with index state + type * 4.
    */
   private void loadEnemySprites() {
      if(GameMidlet.gameLevel <= 1) {
         SpriteLoader.loadImage(3, "/Images/AI_Animations/asteroids_fireball_sprite.png");
         this.enemySprites.loadLevel(3, "/Images/AI_Animations/asteroids_fireball.ani");
         return;
      }
      if(GameMidlet.gameLevel == 2) {
         SpriteLoader.loadImage(3, "/Images/AI_Animations/asur_sprite.png");
         this.enemySprites.loadLevel(3, "/Images/AI_Animations/asur.ani");
         return;
      }
      if(GameMidlet.gameLevel == 3) {
         SpriteLoader.loadImage(3, "/Images/AI_Animations/asteroids_fireball_sprite.png");
         this.enemySprites.loadLevel(3, "/Images/AI_Animations/asteroids_fireball.ani");
         return;
      }
      if(GameMidlet.gameLevel == 4) {
         SpriteLoader.loadImage(3, "/Images/AI_Animations/rahuketu_sprite.png");
         this.enemySprites.loadLevel(3, "/Images/AI_Animations/rahuketu.ani");
      }
   }

   /**
    * Reloads all six font slots, then loads the two image layers, the platform sprites into group
    * 0 and the collision tile data for layer 2. Levels 3 and 4 use the same images and both reuse
    * the level 3 collision file. A level outside 0..4 loads the fonts only.
    */
   private void loadLevelBackgrounds() {
      this.canvas.loadFontImage("/Images/font", 0, 5);
      this.fontImages[0] = this.canvas.loadedImage;
      this.canvas.loadFontImage("/Images/font", 0, 9);
      this.fontImages[1] = this.canvas.loadedImage;
      this.canvas.loadFontImage("/Images/font", 0, 2);
      this.fontImages[2] = this.canvas.loadedImage;
      this.canvas.loadFontImage("/Images/font", 0, 11);
      this.fontImages[3] = this.canvas.loadedImage;
      this.canvas.loadFontImage("/Images/font", 0, 15);
      this.fontImages[4] = this.canvas.loadedImage;
      this.canvas.loadFontImage("/Images/font", 0, 6);
      this.fontImages[5] = this.canvas.loadedImage;
      if(GameMidlet.gameLevel == 0) {
         this.backgrounds[0].loadImage("/Images/Bg/level1_bg1.png");
         this.backgrounds[1].loadImage("/Images/Bg/level1_bg2.png");
         SpriteLoader.loadImage(0, "/Images/Bg/Spr_platforms_level1.png");
         this.backgrounds[2].sprites.loadLevel(0, "/Images/Bg/level1.ani");
         this.backgrounds[2].loadTileData("platform_collision_number_x_y_w_level1.txt");
         return;
      }
      if(GameMidlet.gameLevel == 1) {
         this.backgrounds[0].loadImage("/Images/Bg/level2_bg1.png");
         this.backgrounds[1].loadImage("/Images/Bg/level2_bg2.png");
         SpriteLoader.loadImage(0, "/Images/Bg/Spr_platforms_level2.png");
         this.backgrounds[2].sprites.loadLevel(0, "/Images/Bg/level2.ani");
         this.backgrounds[2].loadTileData("platform_collision_number_x_y_w_level2.txt");
         return;
      }
      if(GameMidlet.gameLevel == 2) {
         this.backgrounds[0].loadImage("/Images/Bg/level3_bg1.png");
         this.backgrounds[1].loadImage("/Images/Bg/level3_bg2.png");
         SpriteLoader.loadImage(0, "/Images/Bg/Spr_platforms_level3.png");
         this.backgrounds[2].sprites.loadLevel(0, "/Images/Bg/level3.ani");
         this.backgrounds[2].loadTileData("platform_collision_number_x_y_w_level3.txt");
         return;
      }
      if(GameMidlet.gameLevel == 3) {
         this.backgrounds[0].loadImage("/Images/Bg/level4_bg1.png");
         this.backgrounds[1].loadImage("/Images/Bg/level4_bg2.png");
         SpriteLoader.loadImage(0, "/Images/Bg/Spr_platforms_level4.png");
         this.backgrounds[2].sprites.loadLevel(0, "/Images/Bg/level4.ani");
         this.backgrounds[2].loadTileData("platform_collision_number_x_y_w_level3.txt");
         return;
      }
      if(GameMidlet.gameLevel == 4) {
         this.backgrounds[0].loadImage("/Images/Bg/level4_bg1.png");
         this.backgrounds[1].loadImage("/Images/Bg/level4_bg2.png");
         SpriteLoader.loadImage(0, "/Images/Bg/Spr_platforms_level4.png");
         this.backgrounds[2].sprites.loadLevel(0, "/Images/Bg/level4.ani");
         this.backgrounds[2].loadTileData("platform_collision_number_x_y_w_level3.txt");
      }
   }

   /**
    * Builds fresh layers, hero, pickup and 25 enemy slots and resets all counters and flags; it
    * does not load level images, which startGame and the level-up path do afterwards.
    */
   private void resetGame() {
      Bounds bounds = new Bounds(0, 0, 240, 320);
      // The same Bounds object is passed to all three layers: 240x320 for the far layer, then
      // resized to 240x840 for layers 1 and 2.
      this.backgrounds[0] = new LevelScroller(bounds, 0, 0, 0, 0, 0, 0, 0, false, false);
      this.hero[0] = new PlayerCharacter(0, 0, 0, false, this);
      // Font slot 3 is left untouched here; loadLevelBackgrounds and loadLevelUpPoster fill it.
      this.canvas.loadFontImage("/Images/font", 0, 5);
      this.fontImages[0] = this.canvas.loadedImage;
      this.canvas.loadFontImage("/Images/font", 0, 9);
      this.fontImages[1] = this.canvas.loadedImage;
      this.canvas.loadFontImage("/Images/font", 0, 2);
      this.fontImages[2] = this.canvas.loadedImage;
      this.canvas.loadFontImage("/Images/font", 0, 15);
      this.fontImages[4] = this.canvas.loadedImage;
      this.canvas.loadFontImage("/Images/font", 0, 6);
      this.fontImages[5] = this.canvas.loadedImage;
      bounds.set(0, 0, 240, 840);
      this.backgrounds[1] = new LevelScroller(bounds, 0, 0, 0, 0, 0, 0, 0, false, false);
      this.backgrounds[2] = new LevelScroller(bounds, 0, 0, 0, 0, 15, 0, 0, false, false);
      this.propagateScrollSpeed();
      this.projectiles[0] = new Follower(0, 0, 0, false);
      GameMidlet.kills = 0;

      // Enemies start off the right edge in a diagonal line, x = 240 + 5i and y = 10 + 15i; slot
      // 24, for example, starts at (360, 370).
      for(int i = 0; i < 25; ++i) {
         this.enemies[i] = new Runner(240 + 5 * i, 10 + i * 15, 0, this.enemySprites, false);
      }

      // resetPanels sets the panels' closing state; the two set calls that follow then shrink them
      // to 36-pixel strips at the top and bottom edges.
      this.resetPanels();
      this.infoPanel.set(0, 0, 240, 36);
      this.opponentPanel.set(0, 284, 240, 36);
      this.playerStatsPanel.x = 5;
      this.playerStatsPanel.y = 10;
      this.playerStatsPanel.width = 480;
      this.playerStatsPanel.height = 320 - (this.playerStatsPanel.y + 14);
      this.paused = false;
      this.scoreSummaryShown = false;
      this.pauseSelection = 0;
      this.tickCounter = 0;
      this.elapsedTime = 0;
      this.scoreSummaryShown = false;
      this.gameFinished = false;
      this.levelEnded = false;
      this.gameOver = false;
      this.gameWon = false;
      this.inputDelay = 0;
      this.lastSpawnTime = 0;
      this.lastPickupTime = 0;
      this.activeEnemies = 0;
      // configureLevel runs while inputDelay is 0 and may itself set gameFinished and call
      // resetPanels when gameLevel is 5 or more; inputDelay is set to 5 afterwards.
      this.configureLevel();
      this.inputDelay = 5;
      this.hintVisible = false;
      this.hint0Shown = false;
      this.hint6Shown = false;
      this.hint7Shown = false;
      // Tutorial hints 1, 3 and 4 are reset only on the first level; later levels mark hints 1 and
      // 3 as seen, and hint4Shown keeps its previous value.
      if(GameMidlet.gameLevel == 0) {
         this.hint1Shown = false;
         this.hint3Shown = false;
         this.hint4Shown = false;
      } else {
         this.hint1Shown = true;
         this.hint3Shown = true;
      }

      // Empty anchors for both segments; an anchor whose bounds width is 0 is skipped by
      // checkPlatformLanding.
      for(int i = 0; i < 25; ++i) {
         this.backgrounds[2].leftTiles[i] = new Anchor(0, 0, 0, 0);
         this.backgrounds[2].rightTiles[i] = new Anchor(0, 0, 0, 0);
      }

      // Defaults: 10 score per kill, 15 bonus per extra kill, hero defense 4 (taken off each
      // contact hit) and jumpHeight 90, so jump and dive timers start at 150.
      this.killPoints = 10;
      this.bonusPoints = 15;
      this.hero[0].defense = 4;
      this.hero[0].jumpHeight = 90;
   }

   /**
    * Places the layers and hero for the start of the current level. The whole body sits in a try
    * block that discards exceptions, so a failure part-way leaves the remaining fields as they
    * were.
    */
   private void startLevel() {
      try {
         Bounds bounds = new Bounds();
         bounds.set(0, 0, 240, 320);
         this.backgrounds[0].setPosition(bounds, 0, 0, 0, 0);
         bounds.set(0, 0, 240, 840);
         this.backgrounds[1].setPosition(bounds, 0, 0, 0, 0);
         this.backgrounds[2].setPosition(bounds, 0, 0, 0, 0);
         int layer = 0;
         this.backgrounds[2].leftSprite = 0;
         this.backgrounds[2].rightSprite = 1;

         try {
            // A missing HUD or game-over image only leaves that field null; later draws of it are
            // inside their own try blocks.
            this.hudBackdrop = Image.createImage("/Images/Hud/pannel.png");
            this.gameOverBackdrop = Image.createImage("/Images/game_over.png");
         } catch (Exception e) {
         }

         // For the two image layers, each segment grows to at least its image size and is shifted
         // up so its bottom edge meets the screen bottom: an 840-pixel-high segment gets y = -(840
         // - 320) = -520. bgRight is placed directly to the right of bgLeft with the same size so
         // the two tile horizontally.
         for(; layer < 2; ++layer) {
            if(this.backgrounds[layer].image.getWidth() >= this.backgrounds[layer].bgLeft.width) {
               this.backgrounds[layer].bgLeft.width = this.backgrounds[layer].image.getWidth();
            }

            if(this.backgrounds[layer].image.getHeight() >= this.backgrounds[layer].bgLeft.height) {
               this.backgrounds[layer].bgLeft.height = this.backgrounds[layer].image.getHeight();
            }

            this.backgrounds[layer].bgLeft.x = 0;
            this.backgrounds[layer].bgLeft.y = -(this.backgrounds[layer].bgLeft.height - 320);
            this.backgrounds[layer].offsetY = this.backgrounds[layer].bgLeft.height - this.backgrounds[layer].image.getHeight();
            this.backgrounds[layer].secondOffsetY = this.backgrounds[layer].offsetY;
            this.backgrounds[layer].offsetX = 0;
            this.backgrounds[layer].secondOffsetX = this.backgrounds[layer].offsetX;
            this.backgrounds[layer].bgRight.x = this.backgrounds[layer].bgLeft.x + this.backgrounds[layer].bgLeft.width;
            this.backgrounds[layer].bgRight.y = this.backgrounds[layer].bgLeft.y;
            this.backgrounds[layer].bgRight.width = this.backgrounds[layer].bgLeft.width;
            this.backgrounds[layer].bgRight.height = this.backgrounds[layer].bgLeft.height;
         }

         // Layer 2's segments grow to the size of platform sprites 0 and 1 in group 0, the sprites
         // chosen for the left and right segments.
         if(SpriteLoader.groups[0][this.backgrounds[2].leftSprite].width >= this.backgrounds[2].bgLeft.width) {
            this.backgrounds[2].bgLeft.width = SpriteLoader.groups[0][this.backgrounds[2].leftSprite].width;
         }

         if(SpriteLoader.groups[0][this.backgrounds[2].leftSprite].height >= this.backgrounds[2].bgLeft.height) {
            this.backgrounds[2].bgLeft.height = SpriteLoader.groups[0][this.backgrounds[2].leftSprite].height;
         }

         if(SpriteLoader.groups[0][this.backgrounds[2].rightSprite].width >= this.backgrounds[2].bgRight.width) {
            this.backgrounds[2].bgRight.width = SpriteLoader.groups[0][this.backgrounds[2].rightSprite].width;
         }

         if(SpriteLoader.groups[0][this.backgrounds[2].rightSprite].height >= this.backgrounds[2].bgRight.height) {
            this.backgrounds[2].bgRight.height = SpriteLoader.groups[0][this.backgrounds[2].rightSprite].height;
         }

         this.backgrounds[2].bgLeft.x = 0;
         this.backgrounds[2].bgLeft.y = 0;
         this.backgrounds[2].offsetY = this.backgrounds[2].bgLeft.height - SpriteLoader.groups[0][this.backgrounds[2].leftSprite].height;
         this.backgrounds[2].offsetX = 0;
         // placeObjects runs for the left segment while bgLeft.y is still 0; the bottom alignment
         // is applied after it.
         this.backgrounds[2].placeObjects(this.backgrounds[2].leftSprite, this.backgrounds[2].leftTiles, this.backgrounds[2].bgLeft, this.backgrounds[2].offsetX, this.backgrounds[2].offsetY);
         this.backgrounds[2].bgLeft.y = -(this.backgrounds[2].bgLeft.height - 320);
         this.backgrounds[2].bgRight.height = this.backgrounds[2].bgRight.height;
         this.backgrounds[2].bgRight.y = -(this.backgrounds[2].bgRight.height - 320);
         this.backgrounds[2].bgLeft.width = SpriteLoader.groups[0][this.backgrounds[2].leftSprite].width;
         this.backgrounds[2].bgRight.x = this.backgrounds[2].bgLeft.x + this.backgrounds[2].bgLeft.width;
         this.backgrounds[2].bgRight.width = SpriteLoader.groups[0][this.backgrounds[2].rightSprite].width;
         this.backgrounds[2].secondOffsetY = this.backgrounds[2].bgRight.height - SpriteLoader.groups[0][this.backgrounds[2].rightSprite].height;
         this.backgrounds[2].secondOffsetX = 0;
         this.backgrounds[2].placeObjects(this.backgrounds[2].rightSprite, this.backgrounds[2].rightTiles, this.backgrounds[2].bgRight, this.backgrounds[2].secondOffsetX, this.backgrounds[2].secondOffsetY);
         this.backgrounds[1].bgLeft.x = 0;
         this.backgrounds[1].bgRight.x = this.backgrounds[1].bgLeft.x + this.backgrounds[1].bgLeft.width;
         this.backgrounds[2].bgLeft.x = 0;
         this.backgrounds[2].bgRight.x = this.backgrounds[2].bgLeft.x + this.backgrounds[2].bgLeft.width;
         this.hero[0].posX = 5;
         // Levels 0 to 2 start in hero state 0, which makes paint run the intro sequence; later
         // levels start directly in state 2.
         if(GameMidlet.gameLevel <= 2) {
            this.hero[0].state = 0;
         } else {
            this.hero[0].state = 2;
         }

         this.hero[0].frame = 0;
         this.hero[0].posX = 5;
         // The hero starts 58 pixels above the spot where its first frame would touch the bottom
         // of layer 2.
         this.hero[0].posY = this.backgrounds[2].bgLeft.height - SpriteLoader.groups[1][0].height - 58;
         this.hero[0].altitude = this.backgrounds[2].bgLeft.height - SpriteLoader.groups[1][0].height;
         this.inputDelay = 2 + SpriteLoader.groups[1][this.hero[0].state].frameCount;
         this.hero[0].frame = 0;
         this.hero[0].kills = 0;
         this.tickCounter = 0;
         this.elapsedTime = 0;
         this.inputDelay = 0;
         this.lastSpawnTime = 0;
         this.lastPickupTime = 0;
         // When the game is already finished the hero stays in state 1 and the panels keep the
         // position resetPanels gave them.
         if(!this.gameFinished) {
            this.infoPanel.set(0, 0, 240, 36);
            this.opponentPanel.set(0, 0, 240, 36);
         } else {
            this.hero[0].state = 1;
         }

         // All enemy slots are cleared to inactive with speed 10, so nothing from the previous
         // level remains on screen.
         for(int i = 0; i < 25; ++i) {
            this.enemies[i].type = 0;
            this.enemies[i].posX = 0;
            this.enemies[i].posY = 0;
            this.enemies[i].active = false;
            this.enemies[i].state = 0;
            this.enemies[i].frame = 0;
            this.enemies[i].hit = false;
            this.enemies[i].finished = false;
            this.enemies[i].speed = 10;
         }

         this.projectiles[0].active = false;
         this.projectiles[0].kind = 0;
         this.projectiles[0].x = 240;
         this.projectiles[0].y = 0;
         this.hero[0].bonus = 0;
         // Levels 2 to 4 start with full power (100), which lets the special attack of KEY_NUM3 be
         // used at once, and activate slot 0. From level 3 the far layer gets scrollInterval 5,
         // which the level 3 end check divides by.
         switch(GameMidlet.gameLevel) {
         case 2:
         case 3:
         case 4:
            this.hero[0].power = 100;
            this.backgrounds[0].scrollInterval = 0;
            this.enemies[0].active = true;
            if(GameMidlet.gameLevel >= 3) {
               this.backgrounds[0].scrollInterval = 5;
               // On the last level slot 0 is spawned as the boss at (159, 85) with speed 0.
               if(GameMidlet.gameLevel == 4) {
                  this.backgrounds[2].scrollSpeed = 0;
                  this.backgrounds[2].pendingScroll = 0;
                  this.enemies[0].spawn(this.backgrounds[2].bgLeft, 0, 159, 85);
                  this.enemies[0].speed = 0;
                  this.enemies[0].state = 0;
                  this.enemies[0].frame = 0;
               }

               // From level 3 every collision tile is cleared to an empty rectangle, so no
               // platform can be landed on there.
               for(int i = 0; i < 25; ++i) {
                  this.backgrounds[2].leftTiles[i].bounds.x = 0;
                  this.backgrounds[2].leftTiles[i].bounds.y = 0;
                  this.backgrounds[2].leftTiles[i].bounds.width = 0;
                  this.backgrounds[2].leftTiles[i].bounds.height = 0;
                  this.backgrounds[2].rightTiles[i].bounds.x = 0;
                  this.backgrounds[2].rightTiles[i].bounds.y = 0;
                  this.backgrounds[2].rightTiles[i].bounds.width = 0;
                  this.backgrounds[2].rightTiles[i].bounds.height = 0;
               }
            }
            break;
         default:
            this.hero[0].power = 0;
            this.backgrounds[0].scrollInterval = 0;
            break;
         }

         // Layer 2 speed is set to 15 after the switch, so this also replaces the 0 set for the
         // last level above.
         this.backgrounds[2].scrollSpeed = 15;
         this.hero[0].health = GameMidlet.maxHealth;
         this.propagateScrollSpeed();
         this.endTextShown = 0;
         this.frameTime = 65;
      } catch (Exception e) {
      }
   }

   /**
    * Draws one frame into frameBuffer and copies it to the screen. The intro (hero state 0) takes
    * priority over the flags, then levelEnded, then the normal or info screen, and last the
    * game-over/win screen; music stops on each screen except intro and gameplay.
    */
   public final void paint() {
      Graphics g = this.frameBuffer.getGraphics();
      if(this.loaded) {
         if(this.hero[0].state == 0) {
            this.hint0Shown = false;
            this.hint6Shown = false;
            this.paintIntroSequence(g);
         } else if(this.levelEnded) {
            this.canvas.soundPlayer.stop();
            this.paintVictoryScreen(g);
         } else if(!this.gameWon && !this.gameOver) {
            if(this.gameFinished) {
               this.canvas.soundPlayer.stop();
               this.paintInfoScreen(g);
            } else {
               this.paintGameplayFrame(g);
            }
         } else {
            this.canvas.soundPlayer.stop();
            this.paintFinalScreen(g);
         }

         // inputDelay drops by one per painted frame only after loading; while "Loading.." shows
         // it does not change.
         if(this.inputDelay > 0) {
            --this.inputDelay;
         }
      } else {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(255);
         g.drawString("Loading..", 103, 157, Graphics.TOP | Graphics.LEFT);
      }

      this.canvas.currentGraphics.drawImage(this.frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   // Level start: the hero walks in while the black panels open up.
   private void paintIntroSequence(Graphics g) {
      // All three layers are held still until the hero's walk-in animation passes frame 14.
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      this.hero[0].visible = true;
      this.frameTime = 80;
      this.hero[0].clearRequests();
      if(this.hero[0].frame < 14) {
         for(int i = 0; i < 3; ++i) {
            this.backgrounds[i].scrollSpeed = 0;
            this.backgrounds[i].pendingScroll = 0;
         }
      }

      // The platform layer is kept bottom-aligned throughout the intro so the camera does not move
      // before play starts.
      this.backgrounds[2].bgLeft.y = -(this.backgrounds[2].bgLeft.height - 320);
      this.backgrounds[2].bgRight.y = -(this.backgrounds[2].bgRight.height - 320);
      this.hero[0].riseTimer = 0;
      this.hero[0].diveTimer = 0;
      this.hero[0].update(this.backgrounds[2]);
      // After frame 14 scrolling resumes and both panels move 6 pixels per frame: the 36-pixel top
      // strip is gone after 6 frames, at which point both heights are pinned to 0.
      if(this.hero[0].frame > 14) {
         this.backgrounds[2].scrollSpeed = 15;
         this.propagateScrollSpeed();
         this.infoPanel.height -= 6;
         this.opponentPanel.y += 6;
         if(this.infoPanel.height <= 0) {
            this.infoPanel.height = 0;
            this.opponentPanel.height = 0;
         }
      }

      for(int i = 0; i < 3; ++i) {
         this.backgrounds[i].update();
      }

      this.backgrounds[0].drawScrolling(g);
      this.backgrounds[1].drawScrolling(g);
      this.backgrounds[2].drawSprites(g);
      this.drawHud(g);
      // When hero.update has brought the frame counter back to 0 the intro ends: the hero switches
      // to state 1, normal frame time 65 returns and layer 2 is set back to speed 15.
      if(this.hero[0].frame == 0) {
         this.hero[0].frame = 0;
         this.hero[0].posX = 5;
         this.backgrounds[2].bgLeft.y = -(this.backgrounds[2].bgLeft.height - 320);
         this.backgrounds[2].bgRight.y = -(this.backgrounds[2].bgRight.height - 320);
         this.hero[0].state = 1;
         this.frameTime = 65;
         this.backgrounds[2].scrollSpeed = 15;
         this.propagateScrollSpeed();
      }

      this.hero[0].render(g, this.backgrounds[2]);
      // altitude is the distance from the bottom of the hero's current frame to the bottom of
      // layer 2.
      this.hero[0].altitude = this.backgrounds[2].bgLeft.height - (this.hero[0].posY + SpriteLoader.groups[1][this.hero[0].state].frames[this.hero[0].frame].height);
      g.setClip(0, 0, 240, 320);
   }

   /**
    * Level-up screen in three phases: panels slide together over the frozen level; then the "LEVEL
    * UP" text or score summary shows while updatePlayer moves the hero to the centre; then, once
    * panelsClosed is set, the poster and paged level text show with a START label. Exceptions are
    * discarded, for example when levelUpBanner is null.
    */
   private void paintVictoryScreen(Graphics g) {
      try {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         if(this.panelsClosing) {
            this.backgrounds[0].drawScrolling(g);
            this.backgrounds[1].drawScrolling(g);
            this.backgrounds[2].drawSprites(g);
            this.slidePanelsIn(g);
            this.panelsClosed = false;
            this.scoreSummaryShown = false;
            this.updatePlayer(this.hero[0], this.backgrounds[2]);
         } else if(!this.panelsClosing && !this.panelsClosed || this.scoreSummaryShown) {
            this.panelsClosing = false;
            this.panelsClosed = false;
            if(this.scoreSummaryShown) {
               this.drawScoreSummary(g);
               this.resetTextLayout();
            } else {
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
               // Centres assuming 5 pixels per character: (240 - 8 * 5) / 2 = 100.
               this.canvas.drawText(g, "LEVEL UP", (240 - 8 * 5) / 2, 156, (byte)1);
               this.updatePlayer(this.hero[0], this.backgrounds[2]);
            }
         } else if(this.panelsClosed) {
            this.scoreSummaryShown = false;
            this.playerStatsPanel.y = 15;
            this.hero[0].lastState = 1;
            // The stats panel is narrowed by the banner width plus 5 pixels.
            this.playerStatsPanel.width = 240 - this.levelUpBanner.getWidth() - 5;
            this.playerStatsPanel.height = 320 - this.playerStatsPanel.y - 14 - 5;
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setClip(0, 0, 240, 320);
            // The poster sits on the screen's bottom edge.
            g.drawImage(this.levelUpBanner, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
            g.setClip(0, 0, 240, 320);
            if(this.levelTextShown == 0) {
               // Lays out the level's text once for this screen, in the space above the poster
               // less 7 pixels; levelUpLines holds one entry per level 0 to 3.
               this.layoutText(this.levelUpLines[GameMidlet.gameLevel], this.canvas.boldFont, 240, 320 - this.levelUpBanner.getHeight() - 7, 5, " ", false);
               this.levelTextShown = 1;
            }

            this.canvas.drawTextBox(g, 0, 2, 4, 4, 8360634);
            g.setColor(0);
            g.fillRect(0, 305, 240, 15);
            this.canvas.drawText(g, "START", 3, 307, (byte)2);
            // After the text is shown the panels slide apart again; onKeyPress waits for
            // infoPanel.height to reach 0 before loading the next level.
            if(this.infoPanel.height != 0) {
               this.slidePanelsOut(g);
            }
         }

         if(!this.panelsClosed && !this.scoreSummaryShown) {
            this.hero[0].render(g, this.backgrounds[2]);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Shown when the game is finished: it only slides the panels together, then marks them closed
    * when inputDelay reaches 1; paint lowers inputDelay afterwards.
    */
   private void paintInfoScreen(Graphics g) {
      if(this.panelsClosing) {
         this.slidePanelsIn(g);
         this.inputDelay = 5;
         this.panelsClosed = false;
         this.scoreSummaryShown = false;
         this.resetTextLayout();
      } else if(!this.panelsClosing && !this.panelsClosed) {
         this.panelsClosing = false;
         this.panelsClosed = false;
         if(this.inputDelay == 1) {
            this.scoreSummaryShown = false;
            this.panelsClosed = true;
            this.panelsClosing = false;
         }
      }
   }

   /**
    * Game-over and win screen, using the same three phases as the level-up screen; the closed
    * phase draws the backdrop and the end text chosen from the outcome.
    */
   private void paintFinalScreen(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      if(this.panelsClosing) {
         this.backgrounds[0].drawScrolling(g);
         this.backgrounds[1].drawScrolling(g);
         this.backgrounds[2].drawSprites(g);
         this.slidePanelsIn(g);
         this.panelsClosed = false;
         this.scoreSummaryShown = false;
         this.updatePlayer(this.hero[0], this.backgrounds[2]);
      } else if(!this.panelsClosing && !this.panelsClosed || this.scoreSummaryShown) {
         this.panelsClosing = false;
         this.panelsClosed = false;
         if(this.scoreSummaryShown) {
            this.drawScoreSummary(g);
         } else {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            this.canvas.drawText(g, "GAME OVER", (240 - 9 * 5) / 2, 156, (byte)1);
            this.updatePlayer(this.hero[0], this.backgrounds[2]);
         }
      } else if(this.panelsClosed) {
         // On a win the backdrop image is loaded again on every frame painted in this phase.
         if(this.gameWon) {
            try {
               this.gameOverBackdrop = Image.createImage("/Images/Levelup_Posters/cutscene1.png");
            } catch (Exception e) {
            }
         }

         this.hero[0].lastState = 1;
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.drawImage(this.gameOverBackdrop, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
         int textIndex = 0;
         // Game over with health exactly 1 (the value set when the hero's run ends in state 16)
         // picks endLines[0]; any other game over, such as running out of time short of the kill
         // target, picks endLines[1]; a win picks endLines[2].
         if(this.gameOver) {
            if(this.hero[0].health == 1) {
               textIndex = 0;
            } else {
               textIndex = 1;
            }
         } else if(this.gameWon) {
            textIndex = 2;
            this.finalCutsceneSeen = true;
         }

         if((this.gameOver || this.gameWon) && this.endTextShown == 0) {
            this.layoutText(this.endLines[textIndex], this.canvas.boldFont, 240, 320 - this.gameOverBackdrop.getHeight() - 7, 5, " ", false);
            this.endTextShown = 1;
            ((Canvas)this.canvas).serviceRepaints();
            ((Canvas)this.canvas).repaint();
         }

         this.canvas.drawTextBox(g, 0, 2, 4, 4, 8360634);
         // The label matches where onKeyPress goes next: "Next" when the score qualifies (screen
         // state 10), "Menu" otherwise.
         if(this.canvas.midlet.store.qualifiesForScore(GameMidlet.totalScore)) {
            this.canvas.drawText(g, "Next", 3, 307, (byte)2);
         } else {
            this.canvas.drawText(g, "Menu", 3, 307, (byte)2);
         }

         if(this.infoPanel.height != 0) {
            this.slidePanelsOut(g);
         }
      }

      if(!this.panelsClosed && !this.scoreSummaryShown) {
         this.hero[0].render(g, this.backgrounds[2]);
      }
   }

   /**
    * Handles a key tap during normal play only: nothing happens during an input delay, pause, any
    * end screen or a visible hint. Each negative code shares a case with a number key.
    */
   public final void onKeyTap(int key) {
      if(this.inputDelay <= 0 && !this.paused && !this.levelEnded && !this.gameOver && !this.gameWon && !this.gameFinished && !this.hintVisible) {
         switch(key) {
         case -5:
         case Canvas.KEY_NUM5:
            // An attack is only started from states 1, 2, 3, 5, 8 and 15; pickPending is set and
            // the animation restarts at frame 0.
            switch(this.hero[0].state) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 8:
            case 15:
               this.hero[0].clearRequests();
               this.hero[0].pickPending = true;
               this.hero[0].frame = 0;
               break;
            default:
               break;
            }
            return;
         case -4:
         case Canvas.KEY_NUM6:
            // On levels 0 to 2 the right key stops automatic scrolling and raises layer 2's speed
            // by one while it is below 50; the two back layers follow through
            // propagateScrollSpeed.
            if(GameMidlet.gameLevel <= 2) {
               for(int i = 0; i < 3; ++i) {
                  this.backgrounds[i].autoScroll = false;
                  this.backgrounds[i].stopped = false;
                  this.backgrounds[i].scrollInterval = 0;
               }

               if(this.backgrounds[2].scrollSpeed < 50) {
                  this.backgrounds[2].speedUp(1);
                  this.propagateScrollSpeed();
                  return;
               }
            }
            break;
         case -3:
         case Canvas.KEY_NUM4:
            // On levels 0 to 2 the left key lowers layer 2's speed by one only while it is above
            // 8, so the speed does not drop below 8 this way.
            if(GameMidlet.gameLevel <= 2 && this.backgrounds[2].scrollSpeed > 8) {
               this.backgrounds[2].slowDown(1);
               this.propagateScrollSpeed();
               return;
            }
            break;
         case -2:
         case Canvas.KEY_NUM8:
            // On levels 0 to 2 a dive needs the hero in state 5 or 8 with the level moving;
            // otherwise the key does nothing.
            if(GameMidlet.gameLevel <= 2 && (this.hero[0].state != 5 && this.hero[0].state != 8 || this.backgrounds[2].scrollSpeed <= 0)) {
               break;
            }

            if(GameMidlet.gameLevel <= 2) {
               // The dive timer becomes jumpHeight + 60, which is 150 with the default jumpHeight
               // of 90.
               this.hero[0].diveTimer = this.hero[0].jumpHeight + 60;
            } else {
               // On later levels the frame is reset when it lies past the current state's frame
               // count, keeping it inside the animation before the slide request.
               if(this.hero[0].frame >= SpriteLoader.groups[1][this.hero[0].state].frameCount) {
                  this.hero[0].frame = 0;
                  this.hero[0].posX = 5;
               }

               this.hero[0].clearRequests();
               this.hero[0].slideRequested = true;
            }

            this.hero[0].state = 3;
            return;
         case -1:
         case Canvas.KEY_NUM2:
            // On levels 0 to 2 a jump needs one of states 5 to 10 and a moving level; later levels
            // turn the key into a roll request.
            if(GameMidlet.gameLevel <= 2 && (this.hero[0].state != 5 && this.hero[0].state != 6 && this.hero[0].state != 7 && this.hero[0].state != 8 && this.hero[0].state != 9
                  && this.hero[0].state != 10 || this.backgrounds[2].scrollSpeed <= 0)) {
               break;
            }

            if(GameMidlet.gameLevel <= 2) {
               this.hero[0].riseTimer = this.hero[0].jumpHeight + 60;
               this.hero[0].clearRequests();
               this.hero[0].jumpRequested = true;
            } else {
               if(this.hero[0].frame >= SpriteLoader.groups[1][this.hero[0].state].frameCount) {
                  this.hero[0].frame = 0;
                  this.hero[0].posX = 5;
               }

               this.hero[0].clearRequests();
               this.hero[0].rollRequested = true;
            }

            this.hero[0].state = 2;
            return;
         case Canvas.KEY_NUM9:
            // Moves the level clock to ten time units before the end, so the level-end check
            // follows shortly.
            this.elapsedTime = this.levelDuration - 10;
            break;
         default:
            break;
         }
      }
   }

   // Far layers scroll at a third of the speed of the layer in front of them.
   private void propagateScrollSpeed() {
      // When layer 2 has stopped (speed 0) the back layers keep their previous speeds. Example:
      // layer 2 at 15 gives layer 1 15 / 3 = 5 and layer 0 5 / 3 = 1.
      for(int layer = 1; layer >= 0; --layer) {
         if(this.backgrounds[2].scrollSpeed > 0) {
            int speed = this.backgrounds[layer + 1].scrollSpeed / 3;
            this.backgrounds[layer].scrollSpeed = speed;
         }

         if(GameMidlet.gameLevel >= 3) {
            this.backgrounds[0].scrollSpeed = 1;
         }
      }
   }

   /**
    * Keeps the hero on screen by queueing a scroll on layer 2: overTop is how far the hero's
    * screen y lies within one frame height of the top, overBottom how far its bottom lies within
    * one frame height of the screen bottom. Example: a 40-pixel frame at screen y 20 gives overTop
    * 20, added to pendingScroll.
    */
   private void followPlayer() {
      int overTop;
      if((overTop = SpriteLoader.groups[1][this.hero[0].state].frames[this.hero[0].frame].height - (this.hero[0].posY + this.backgrounds[2].bgLeft.y)) > 0) {
         this.backgrounds[2].pendingScroll += overTop;
      } else {
         int overBottom;
         if((overBottom = this.hero[0].posY + SpriteLoader.groups[1][this.hero[0].state].frames[this.hero[0].frame].height + this.backgrounds[2].bgLeft.y - (320 - SpriteLoader.groups[1][this.hero[0].state].frames[this.hero[0].frame].height)) > 0) {
            this.backgrounds[2].pendingScroll -= overBottom;
         }
      }

      // Runs once: layer 1 gets half of layer 2's pending scroll for parallax, with a downward
      // share only while layer 2 is not at y 0.
      for(int i = 1; i > 0; --i) {
         int halfScroll = Math.abs(this.backgrounds[2].pendingScroll) / 2;
         if(this.backgrounds[2].pendingScroll >= 0) {
            this.backgrounds[1].pendingScroll = halfScroll;
         } else if(this.backgrounds[2].bgLeft.y != 0) {
            this.backgrounds[1].pendingScroll = -1 * halfScroll;
         }

         // If layer 2 would show space below its bottom edge, both layers snap back to bottom
         // alignment.
         if(this.backgrounds[2].bgLeft.y + this.backgrounds[2].bgLeft.height - 320 <= 0) {
            this.backgrounds[2].bgLeft.y = -(this.backgrounds[2].bgLeft.height - 320);
            this.backgrounds[1].bgLeft.y = -(this.backgrounds[1].bgLeft.height - 320);
         }
      }
   }

   /**
    * Applies gravity and platform landing on levels 0 to 2 while the hero is not rising (riseTimer
    * 0). It clamps altitude, moves the hero down by fallStep in falling states, then searches the
    * left segment's tiles and, only if none is hit, the right segment's. A landing places the hero
    * on the tile; no landing drops most states into falling state 1.
    */
   private void checkPlatformLanding() {
      int scrollSpeed = this.backgrounds[2].scrollSpeed;
      int altitude = this.hero[0].altitude;
      int heroHeight = 0;
      int landedIndex = -1;
      try {
         // If the frame lookup throws, heroHeight stays 0 and the checks go on with it.
         heroHeight = SpriteLoader.groups[1][this.hero[0].state].frames[this.hero[0].frame].height;
      } catch (Exception e) {
      }

      if(this.hero[0].riseTimer == 0) {
         // An altitude past the top of the layer is recomputed from posY; a negative one is set to
         // 0 and, while the level moves, starts a jump of jumpHeight.
         if(altitude + heroHeight > this.backgrounds[2].bgLeft.height) {
            this.hero[0].altitude = this.backgrounds[2].bgLeft.height - (this.hero[0].posY + heroHeight);
            altitude = this.hero[0].altitude;
         } else if(altitude < 0) {
            this.hero[0].altitude = 0;
            altitude = 0;
            if(this.backgrounds[2].scrollSpeed > 0) {
               this.hero[0].riseTimer = this.hero[0].jumpHeight;
            }
         }

         int fallStep;
         // Falls faster the higher the hero is and slower at high speed, with a floor of 4:
         // altitude 70 at speed 15 gives 4 + 2 - 7 = -1, raised to 4; altitude 350 at speed 8
         // gives 4 + 10 - 4 = 10.
         if((fallStep = 4 + altitude / 35 - scrollSpeed / 2) < 4) {
            fallStep = 4;
         }

         switch(this.hero[0].state) {
         case 1:
         case 2:
         case 3:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
            this.hero[0].fall(fallStep);
            break;
         default:
            break;
         }

         // States 13 to 16 never land.
         if(this.hero[0].state != 15 && this.hero[0].state != 16 && this.hero[0].state != 13 && this.hero[0].state != 14) {
            int i = 0;
            while(i < 25) {
               // Tiles with width 0 are empty and tiles at x 30 or more are ahead of the hero;
               // only the first tile that is hit is used.
               if(this.backgrounds[2].leftTiles[i].bounds.width == 0 || this.backgrounds[2].leftTiles[i].bounds.x >= 30 || !checkPlayerHit(this.backgrounds[2], this.hero[0], this.backgrounds[2].leftTiles[i], fallStep)) {
                  ++i;
                  continue;
               }

               landedIndex = i;
               // Converts the tile's screen top to a layer posY so the hero's feet rest on it.
               this.hero[0].posY = this.backgrounds[2].leftTiles[i].bounds.y - heroHeight - this.backgrounds[2].bgLeft.y;
               switch(this.hero[0].state) {
               case 5:
               case 6:
               case 7:
               case 8:
               case 9:
               case 10:
                  break;
               default:
                  // When the hero is at least 160 pixels above the layer bottom, the camera
                  // follows before the landing animation restarts.
                  if(this.hero[0].posY + SpriteLoader.groups[1][this.hero[0].state].frames[this.hero[0].frame].height <= this.backgrounds[2].bgLeft.height - 160) {
                     this.scrollCamera(this.backgrounds[2]);
                  }

                  this.hero[0].frame = 0;
                  this.hero[0].posX = 5;
                  break;
               }

               this.hero[0].baseY = this.hero[0].posY;
               // Landing states: 8 when speed is above 7, else 5; states 6, 7, 9 and 10 keep
               // running on the platform.
               if(this.hero[0].state != 9 && this.hero[0].state != 10 && this.hero[0].state != 6 && this.hero[0].state != 7) {
                  if(this.backgrounds[2].scrollSpeed > 7) {
                     this.hero[0].state = 8;
                  } else {
                     this.hero[0].state = 5;
                  }
               }

               this.hero[0].riseTimer = 0;
               this.hero[0].diveTimer = 0;
               break;
            }

            // Searched only while the left segment gave no landing, with the same rules as above.
            for(int tile = 0; tile < 25 && landedIndex == -1; ++tile) {
               if(this.backgrounds[2].rightTiles[tile].bounds.width != 0 && this.backgrounds[2].rightTiles[tile].bounds.x < 30 && checkPlayerHit(this.backgrounds[2], this.hero[0], this.backgrounds[2].rightTiles[tile], fallStep)) {
                  landedIndex = tile;
                  this.hero[0].posY = this.backgrounds[2].rightTiles[tile].bounds.y - heroHeight - this.backgrounds[2].bgRight.y;
                  switch(this.hero[0].state) {
                  case 5:
                  case 6:
                  case 7:
                  case 8:
                  case 9:
                  case 10:
                     break;
                  default:
                     if(this.hero[0].posY + SpriteLoader.groups[1][this.hero[0].state].frames[this.hero[0].frame].height <= this.backgrounds[2].bgLeft.height - 160) {
                        this.scrollCamera(this.backgrounds[2]);
                     }

                     this.hero[0].frame = 0;
                     this.hero[0].posX = 5;
                     break;
                  }

                  this.hero[0].baseY = this.hero[0].posY;
                  if(this.hero[0].state != 9 && this.hero[0].state != 10 && this.hero[0].state != 6 && this.hero[0].state != 7) {
                     if(this.backgrounds[2].scrollSpeed > 7) {
                        this.hero[0].state = 8;
                     } else {
                        this.hero[0].state = 5;
                     }
                  }

                  this.hero[0].riseTimer = 0;
                  this.hero[0].diveTimer = 0;
                  break;
               }
            }
         }

         // No tile hit: the intro and states 11 to 16 keep their state; the others fall in state
         // 1, with the frame reset if it lies past state 1's frame count.
         if(landedIndex == -1) {
            switch(this.hero[0].state) {
            case 0:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
               return;
            default:
               this.hero[0].state = 1;
               if(this.hero[0].frame >= SpriteLoader.groups[1][this.hero[0].state].frameCount) {
                  this.hero[0].frame = 0;
               }
               break;
            }
         }
      }
   }

   /**
    * Moves the camera by the hero's vertical movement since baseY and keeps altitude in step. A
    * baseY of 0 counts as unset and is filled from posY first. delta is positive when the hero has
    * moved up.
    */
   private void scrollCamera(LevelScroller scroller) {
      if(!scroller.stopped) {
         if(this.hero[0].baseY == 0) {
            this.hero[0].baseY = this.hero[0].posY;
         }

         int delta = this.hero[0].baseY - this.hero[0].posY;
         // The scroll is queued while not rising, or once the hero's feet are at least 160 pixels
         // above the layer bottom.
         if(this.hero[0].riseTimer == 0 || this.hero[0].posY + SpriteLoader.groups[1][this.hero[0].state].frames[this.hero[0].frame].height <= scroller.bgLeft.height - 160) {
            scroller.pendingScroll = delta;
         }

         // Both branches change altitude by delta; this and the clamp below apply only when
         // platform sprites are loaded (group 0 not empty).
         if(SpriteLoader.groupCounts[0] != 0) {
            if(delta >= 0) {
               this.hero[0].altitude += delta;
            } else {
               this.hero[0].altitude -= -1 * delta;
            }
         }
      }

      if(SpriteLoader.groupCounts[0] != 0) {
         if(this.hero[0].altitude < 0) {
            this.hero[0].altitude = 0;
            return;
         }

         // altitude is capped so the hero's frame stays inside the layer height.
         if(this.hero[0].altitude > scroller.bgLeft.height - SpriteLoader.groups[1][this.hero[0].state].frames[this.hero[0].frame].height) {
            this.hero[0].altitude = scroller.bgLeft.height - SpriteLoader.groups[1][this.hero[0].state].frames[this.hero[0].frame].height;
         }
      }
   }

   /**
    * Tests whether the hero's feet overlap a tile in screen coordinates. The hero box is inset 4
    * pixels on each side; vertically it covers from 4 pixels above the feet to fallStep below
    * them, so a fast fall still meets a thin platform. Edges count as touching.
    */
   private static boolean checkPlayerHit(LevelScroller scroller, PlayerCharacter player, Anchor tile, int fallStep) {
      // A step above 10 is replaced with 5, so a 12-pixel fall tests only 5 pixels below the feet.
      if(fallStep > 10) {
         fallStep = 5;
      }

      int left = player.posX + 4;
      int tileLeft = tile.bounds.x;
      int right = left + SpriteLoader.groups[1][player.state].frames[player.frame].width - 8;
      int tileRight = tile.bounds.x + tile.bounds.width;
      int top = scroller.bgLeft.y + player.posY + SpriteLoader.groups[1][player.state].frames[player.frame].height - 4;
      int tileTop = tile.bounds.y;
      int bottom = top + 4 + fallStep;
      int tileBottom = tile.bounds.y + tile.bounds.height;
      // Standing and running states 5 to 10 reach 5 pixels further down, so the hero stays on a
      // platform it is already on.
      if(player.state == 9 || player.state == 10 || player.state == 8 || player.state == 6 || player.state == 7 || player.state == 5) {
         bottom += 5;
      }

      if(bottom >= tileTop && top <= tileBottom && right >= tileLeft && left <= tileRight) {
         return true;
      }
      return false;
   }

   // With bodyContact the hero's whole body is tested, otherwise only the attack area.
   private static boolean checkBulletHit(LevelScroller scroller, PlayerCharacter player, Runner enemy, boolean bodyContact) {
      // The enemy box starts as the zero rectangle at the screen origin; with bodyContact false
      // and frame 0 it stays there.
      int enemyLeft = 0;
      int enemyRight = 0;
      int enemyTop = 0;
      int enemyBottom = 0;
      int left;
      int right = (left = player.posX) + SpriteLoader.groups[1][player.state].frames[player.frame].width;
      int top = scroller.bgLeft.y + player.posY;
      int bottom;
      // Without bodyContact the hero box is 50 pixels high, except on level 2 where the frame
      // height is used.
      if(GameMidlet.gameLevel == 2) {
         bottom = top + SpriteLoader.groups[1][player.state].frames[player.frame].height;
      } else {
         bottom = top + 50;
      }

      if(bodyContact) {
         right = (left = player.posX + 2) + SpriteLoader.groups[1][player.state].frames[player.frame].width - 4;
         bottom = (top = scroller.bgLeft.y + player.posY + 2) + SpriteLoader.groups[1][player.state].frames[player.frame].height - 4;
         // Body contact outside level 2 uses a 30-pixel-wide enemy box (the frame width on the
         // last level) with the frame height from group 3, indexed state + type * 4: type 1 in
         // state 2 uses entry 6.
         if(GameMidlet.gameLevel != 2) {
            enemyRight = (enemyLeft = enemy.posX) + 30;
            if(GameMidlet.gameLevel == 4) {
               enemyRight = enemyLeft + SpriteLoader.groups[3][enemy.state + (enemy.type << 2)].frames[enemy.frame].width;
            }

            enemyBottom = (enemyTop = scroller.bgLeft.y + enemy.posY) + SpriteLoader.groups[3][enemy.state + (enemy.type << 2)].frames[enemy.frame].height;
            bottom = top + SpriteLoader.groups[1][player.state].frames[player.frame].height;
         } else {
            // On level 2 the enemy body box is fixed at 25x17, starting 10 pixels below the
            // enemy's y.
            enemyRight = (enemyLeft = enemy.posX) + 25;
            enemyBottom = (enemyTop = scroller.bgLeft.y + enemy.posY + 10) + 17;
         }
      } else if(player.frame > 0) {
         // The attack box grows by a 2-pixel margin around the frame, or none on the last level.
         int margin = 2;
         if(GameMidlet.gameLevel == 4) {
            margin = 0;
         }

         if(GameMidlet.gameLevel != 2) {
            right = (left = player.posX + margin) + SpriteLoader.groups[1][player.state].frames[player.frame].width + (margin << 1);
            top = scroller.bgLeft.y + player.posY - margin;
            // On the last level, outside states 13 and 14, the hit area is a 20-pixel-wide box at
            // offset (37, 11), moved to (50, 10) on frame 6.
            if(GameMidlet.gameLevel == 4 && player.state != 13 && player.state != 14) {
               int offsetX = 37;
               int offsetY = 11;
               if(player.frame == 6) {
                  offsetX = 50;
                  offsetY = 10;
               }

               right = (left = player.posX + offsetX) + 20;
               top = scroller.bgLeft.y + player.posY + offsetY;
            }

            enemyRight = (enemyLeft = enemy.posX) + SpriteLoader.groups[3][enemy.state + (enemy.type << 2)].frames[enemy.frame].width;
            enemyBottom = (enemyTop = scroller.bgLeft.y + enemy.posY) + SpriteLoader.groups[3][enemy.state + (enemy.type << 2)].frames[enemy.frame].height;
            bottom = top + SpriteLoader.groups[1][player.state].frames[player.frame].height + (margin << 1);
         } else {
            if(GameMidlet.gameLevel == 4 && player.state != 13 && player.state != 14) {
               int offsetX = 37;
               int offsetY = 11;
               if(player.frame == 6) {
                  offsetX = 50;
                  offsetY = 10;
               }

               right = (left = player.posX + offsetX) + 20;
               bottom = (top = scroller.bgLeft.y + player.posY + offsetY) + 24;
            }

            // On level 2 the enemy box is trimmed by 10 pixels on each side.
            enemyRight = (enemyLeft = enemy.posX + 10) + SpriteLoader.groups[3][enemy.state + (enemy.type << 2)].frames[enemy.frame].width - 20;
            enemyBottom = (enemyTop = scroller.bgLeft.y + enemy.posY) + SpriteLoader.groups[3][enemy.state + (enemy.type << 2)].frames[enemy.frame].height;
         }
      }

      if(bottom >= enemyTop && top <= enemyBottom && right >= enemyLeft && left <= enemyRight) {
         return true;
      }
      return false;
   }

   /**
    * Selects which segment of layer 2 the enemies move against: the left one once its x is at most
    * 15, else the right one; if neither qualifies the segment stays as it was.
    */
   private void selectActiveSegment(LevelScroller scroller) {
      if(scroller.bgLeft.x <= 15) {
         this.hero[0].segment = 0;
         return;
      }

      if(scroller.bgRight.x <= 15) {
         this.hero[0].segment = 1;
      }
   }

   /**
    * Draws the HUD by clipping parts of the HUD image and offsetting it so only one piece shows
    * inside each clip. The try block discards exceptions, such as a null hudBackdrop.
    */
   private void drawHud(Graphics g) {
      try {
         Bounds bar = new Bounds();
         if(GameMidlet.gameLevel > 1) {
            g.setClip(149, 6, 91, 21);
            g.drawImage(this.hudBackdrop, 149, -6, Graphics.TOP | Graphics.LEFT);
         }

         // The power bar is up to 62 pixels wide: power 50 gives 31 pixels.
         int powerWidth = 62 * this.hero[0].power / 100;
         g.setClip(0, 0, 240, 320);
         g.setClip(149, 12, powerWidth, 9);
         g.drawImage(this.hudBackdrop, 130, 12, Graphics.TOP | Graphics.LEFT);
         if(GameMidlet.gameLevel == 2) {
            g.setClip(0, 0, 240, 320);
            g.setClip(212, 9, 16, 16);
            g.drawImage(this.hudBackdrop, 172, -24, Graphics.TOP | Graphics.LEFT);
         } else if(GameMidlet.gameLevel >= 3) {
            g.setClip(0, 0, 240, 320);
            g.setClip(213, 8, 16, 16);
            g.drawImage(this.hudBackdrop, 189, -25, Graphics.TOP | Graphics.LEFT);
         }

         g.setClip(0, 0, 240, 320);
         g.setClip(5, 8, 24, 13);
         g.drawImage(this.hudBackdrop, 5, -25, Graphics.TOP | Graphics.LEFT);
         g.setClip(0, 0, 240, 320);
         g.setClip(0, 8, 240, 320);
         // Kill count at x 30 and pickup count at x 70, each next to its icon.
         this.canvas.drawText(g, Integer.toString(this.hero[0].kills), 30, 13, (byte)5);
         g.setClip(0, 0, 240, 320);
         g.setClip(50, 9, 19, 12);
         g.drawImage(this.hudBackdrop, -31, 9, Graphics.TOP | Graphics.LEFT);
         g.setClip(0, 0, 240, 320);
         this.canvas.drawText(g, Integer.toString(this.hero[0].bonus), 70, 13, (byte)5);
         bar.set(0, 0, 240, 5);
         g.setColor(0);
         g.fillRect(bar.x, bar.y, bar.width, bar.height);
         bar.y = 1;
         bar.height = 3;
         g.fillRect(bar.x, bar.y, bar.width, bar.height);
         // Health bar width is proportional to maxHealth: 75 of 150 gives 120 pixels. It is
         // floored at 0 but not capped above, since hits and kills can push health past maxHealth.
         bar.width = 240 * this.hero[0].health / GameMidlet.maxHealth;
         if(bar.width < 0) {
            bar.width = 0;
         }

         g.setColor(15414021);
         g.fillRect(bar.x, bar.y, bar.width, bar.height);
         g.setClip(0, 0, 240, 320);
      } catch (Exception e) {
      }
   }

   /**
    * Draws the level timeline along the bottom five rows with a moving marker.
    */
   private void drawProgressBar(Graphics g) {
      Bounds bar = new Bounds();
      Bounds origin = new Bounds();
      bar.set(0, 315, 240, 5);
      g.setColor(99);
      g.fillRect(bar.x, bar.y, bar.width, bar.height);
      bar.set(0, 316, 240, 3);
      g.setColor(39679);
      g.fillRect(bar.x, bar.y, bar.width, bar.height);
      bar.set(1, 317, 240, 1);
      g.setColor(10872732);
      g.fillRect(bar.x, bar.y, bar.width, bar.height);
      // The marker goes from x 2 at the start to x 240 at the end: duration 180 with 90 elapsed
      // gives 240 - 238 * 90 / 180 = 121. levelDuration must not be 0.
      int markerX = 240 - 238 * (this.levelDuration - this.elapsedTime) / this.levelDuration;
      g.setColor(39679);
      bar.set(origin.x, 315, 3, 5);
      g.fillRect(markerX, bar.y, bar.width, bar.height);
      g.setColor(16776960);
      bar.set(origin.x, 316, 3, 3);
      g.fillRect(markerX, bar.y, bar.width, bar.height);
   }

   /**
    * Sets the kill target, the duration in timer units and enemy health for the current level, and
    * copies the duration to GameMidlet.levelTime. It is also called after every spawn, so all 25
    * slots but an active boss get their health rewritten, and level 2 rolls again.
    */
   private void configureLevel() {
      // A level of 5 or more is pulled back to 4 and the game marked finished; levelDuration keeps
      // its previous value in this case.
      if(GameMidlet.gameLevel >= 5) {
         GameMidlet.gameLevel = 4;
         this.gameFinished = true;
         this.hero[0].state = 1;
         this.resetPanels();
      } else {
         switch(GameMidlet.gameLevel) {
         case 0:
            GameMidlet.killTarget = 30;
            this.levelDuration = 180;
            for(int i = 0; i < 25; ++i) {
               this.enemies[i].health = 1;
            }
            break;
         case 1:
            GameMidlet.killTarget = 50;
            this.levelDuration = 180;
            for(int i = 0; i < 25; ++i) {
               this.enemies[i].health = 1;
            }
            break;
         case 2:
            GameMidlet.killTarget = 70;
            this.levelDuration = 240;
            for(int i = 0; i < 25; ++i) {
               // Each slot gets 2 hits when the random value is a multiple of 5, otherwise 1.
               if(GameMidlet.randomBelow(50) % 5 == 0) {
                  this.enemies[i].health = 2;
               } else {
                  this.enemies[i].health = 1;
               }
            }
            break;
         case 3:
            GameMidlet.killTarget = 60;
            this.levelDuration = 240;
            for(int i = 0; i < 25; ++i) {
               this.enemies[i].health = 1;
            }
            break;
         case 4:
            GameMidlet.killTarget = 60;
            this.levelDuration = 250;
            // Slot 0 is the boss and takes 3 hits, so a spawn during the fight keeps its health.
            // Minions on this level do 40 damage on contact.
            if(!this.enemies[0].active) {
               this.enemies[0].health = 3;
            }
            for(int i = 1; i < 25; ++i) {
               this.enemies[i].health = 1;
               this.enemies[i].damage = 40;
            }
            break;
         default:
            this.gameFinished = true;
            this.hero[0].state = 1;
            this.resetPanels();
            break;
         }
      }

      // Written on every call, including the finished case, so spawnProjectile reads the current
      // duration.
      GameMidlet.levelTime = this.levelDuration;
   }

   /**
    * Ends levels 0 to 2 once the clock reaches levelDuration: enough kills lead to the level-up
    * screen, too few to game over.
    */
   private void checkLevelComplete() {
      if(this.elapsedTime >= this.levelDuration) {
         if(this.hero[0].kills >= GameMidlet.killTarget) {
            GameMidlet.kills = 0;
            this.hintVisible = false;
            this.levelEnded = true;
            this.hint0Shown = false;
            this.hint6Shown = false;
            this.activeEnemies = 0;
            this.hero[0].state = 1;
            this.hero[0].frame = 0;
            this.hero[0].posX = 5;
            this.hero[0].clearRequests();
            // The next level becomes unlocked; previousScore is saved before updateTotalScore
            // recomputes the total. Example: finishing level 1 unlocks level 2.
            GameMidlet.unlockedLevel = GameMidlet.gameLevel + 1;
            this.inputDelay = 15;
            GameMidlet.previousScore = GameMidlet.totalScore;
            this.updateTotalScore();
            this.resetPanels();
            try {
               this.loadLevelUpPoster();
            } catch (Exception e) {
               e.printStackTrace();
            }

            if(GameMidlet.gameLevel > GameMidlet.unlockedLevel) {
               GameMidlet.unlockedLevel = GameMidlet.gameLevel;
            }

            // The last level stores 3 as unlocked, the same rule used wherever unlockedLevel is
            // updated.
            if(GameMidlet.gameLevel == 4) {
               GameMidlet.unlockedLevel = 3;
            }

            if(GameMidlet.unlockedLevel > 4) {
               GameMidlet.unlockedLevel = 4;
               return;
            }
         } else {
            this.gameOver = true;
            if(GameMidlet.gameLevel > GameMidlet.unlockedLevel) {
               GameMidlet.unlockedLevel = GameMidlet.gameLevel;
            }

            if(GameMidlet.gameLevel == 4) {
               GameMidlet.unlockedLevel = 3;
            }

            this.resetPanels();
            this.updateTotalScore();
            this.inputDelay = 5;
         }
      }
   }

   /**
    * Loads the poster and a matching font image into slot 3 for levels 0 to 2; other levels keep
    * the previous banner.
    */
   private void loadLevelUpPoster() {
      try {
         this.scoreSummaryShown = false;
         switch(GameMidlet.gameLevel) {
         case 0:
            this.levelUpBanner = Image.createImage("/Images/Levelup_Posters/cutscene1.png");
            this.canvas.loadFontImage("/Images/font", 0, 10);
            this.fontImages[3] = this.canvas.loadedImage;
            break;
         case 1:
            this.levelUpBanner = Image.createImage("/Images/Levelup_Posters/cutscene2.png");
            this.canvas.loadFontImage("/Images/font", 0, 11);
            this.fontImages[3] = this.canvas.loadedImage;
            break;
         case 2:
            this.levelUpBanner = Image.createImage("/Images/Levelup_Posters/cutscene3.png");
            this.canvas.loadFontImage("/Images/font", 0, 12);
            this.fontImages[3] = this.canvas.loadedImage;
            break;
         default:
            break;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Handles key presses for every screen in priority order: a visible hint is only dismissed,
    * then each key's case checks the finished, paused, level-end and game-over states before
    * acting on play.
    */
   public final void onKeyPress(int key) {
      System.out.println("hererererererererer");
      // The fire-hold flag is set here even while input is delayed.
      if(this.canvas.screenState == 9 && GameMidlet.gameLevel >= 3 && key != -6) {
         this.fireHeld = true;
      }

      if(this.inputDelay <= 0 && !this.hintVisible) {
         System.out.println("wParam   " + key);
         switch(key) {
         // The soft keys -8 and -6 act on the first matching state: finished game, unpaused play
         // (pause), exit confirmation, pause menu, level end, leaving mid-level, and last the
         // game-over/win screen.
         case -8:
         case -6: {
            System.out.println("in sk1   " + this.gameFinished
                  + "  b_regionEndsb_gamePaused  " + this.paused);
            // After the game is finished, the first press closes the score summary and the second
            // goes to canvas screen state 10.
            if(this.gameFinished) {
               if(this.scoreSummaryShown) {
                  this.scoreSummaryShown = false;
                  this.panelsClosing = false;
                  this.panelsClosed = true;
                  this.inputDelay = 9;
                  return;
               }

               this.gameFinished = false;
               this.canvas.soundPlayer.stop();
               GameMidlet.paused = false;
               this.canvas.selectionOffset = 0;
               this.canvas.menuSelection[0] = 1;
               this.canvas.screenState = 10;
               return;
            }

            if(!this.paused && !this.levelEnded && !this.gameOver && !this.gameWon && !this.gameFinished) {
               System.out.println("snd 1111");
               this.paused = true;
               return;
            }

            // Exit confirmed: back to menu screen 5, with music track 0 restarted when music is
            // enabled.
            if(this.paused && this.pauseSelection == 4) {
               System.out.println("snd 222");
               this.paused = false;
               this.pauseSelection = 0;
               this.canvas.soundPlayer.stop();
               GameMidlet.paused = false;
               this.canvas.selectionOffset = 1;
               this.canvas.menuSelection[0] = 0;
               this.canvas.resetMenu();
               this.canvas.screenState = 5;
               this.canvas.loadScreenImages((byte)5);
               this.canvas.menuScrollOffset = 0;
               if(GameMidlet.gameLevel > GameMidlet.unlockedLevel) {
                  GameMidlet.unlockedLevel = GameMidlet.gameLevel;
               }

               if(GameMidlet.gameLevel == 4) {
                  GameMidlet.unlockedLevel = 3;
               }

               if(MusicPlayer.enabled) {
                  System.out.println("snd 3333");
                  this.canvas.soundPlayer.playTrack(0);
                  this.canvas.soundPlayer.resume((byte)0);
                  return;
               }
               break;
            }

            if(this.paused) {
               System.out.println("snd 4444");
               // Key -6 acts on the pause row (0 resumes, 2 opens the confirmation, 4 closes it);
               // key -8 simply resumes.
               if(key == -6) {
                  switch(this.pauseSelection) {
                  case 0:
                     this.paused = false;
                     if(MusicPlayer.enabled) {
                        this.canvas.soundPlayer.resume((byte)0);
                        return;
                     }
                     break;
                  case 2:
                     this.pauseSelection = 4;
                     return;
                  case 4:
                     this.pauseSelection = 2;
                     break;
                  default:
                     break;
                  }
                  return;
               }

               this.paused = false;
               this.pauseSelection = 0;
               if(MusicPlayer.enabled) {
                  this.canvas.soundPlayer.resume((byte)0);
                  return;
               }
               break;
            }

            // The first press on the LEVEL UP text opens the score summary and the second closes
            // it to show the poster; inputDelay 3 and 9 keep one press from skipping two steps.
            if(this.levelEnded) {
               System.out.println("snd 555");
               this.levelTextShown = 0;
               if(!this.panelsClosed && !this.panelsClosing && !this.scoreSummaryShown) {
                  this.scoreSummaryShown = true;
                  this.panelsClosing = false;
                  this.panelsClosed = false;
                  this.inputDelay = 3;
               } else if(this.scoreSummaryShown) {
                  this.scoreSummaryShown = false;
                  this.panelsClosing = false;
                  this.panelsClosed = true;
                  this.inputDelay = 9;
               }

               // Once the panels have slid apart, the next level starts: progress is saved, score
               // and bonus reset, gameLevel raised and configured, and its assets loaded. Example:
               // after level 0, gameLevel becomes 1 with kill target 50.
               if(this.infoPanel.height == 0) {
                  this.gameOver = false;
                  this.levelEnded = false;
                  this.gameWon = false;
                  try {
                     GameMidlet.unlockedLevel = GameMidlet.gameLevel;
                     this.canvas.midlet.store.saveLevel();
                  } catch (Exception e) {
                  }

                  GameMidlet.score = 0;
                  GameMidlet.bonus = 0;
                  this.scoreSummaryShown = false;
                  this.panelsClosed = false;
                  this.panelsClosing = false;
                  ++GameMidlet.gameLevel;
                  this.configureLevel();
                  // Past the last level the game is marked finished and stays at level 4.
                  if(GameMidlet.gameLevel > 4) {
                     this.gameFinished = true;
                     GameMidlet.gameLevel = 4;
                     this.resetPanels();
                  }

                  this.loadLevelBackgrounds();
                  this.hero[0].loadAssets();
                  this.loadEnemySprites();
                  this.startLevel();
                  System.out.println("snd 666");
                  this.canvas.soundPlayer.stop();
                  if(MusicPlayer.enabled) {
                     this.canvas.soundPlayer.playTrack(0);
                  }

                  this.canvas.soundPlayer.resume((byte)0);
                  return;
               }
               break;
            }

            // Leaving during play or the intro goes to menu screen 5 with GameMidlet.paused set;
            // play pauses too, except during the intro.
            if(!this.gameWon && !this.gameOver) {
               if(!this.levelEnded && !this.gameOver && !this.gameWon && !this.gameFinished && this.hero[0].state != 0) {
                  this.paused = true;
               }

               System.out.println("snd 777");
               this.canvas.soundPlayer.stop();
               GameMidlet.paused = true;
               this.canvas.selectionOffset = 1;
               this.canvas.menuSelection[0] = 0;
               this.canvas.resetMenu();
               this.canvas.screenState = 5;
               this.canvas.menuScrollOffset = 0;
               if(GameMidlet.gameLevel > GameMidlet.unlockedLevel) {
                  GameMidlet.unlockedLevel = GameMidlet.gameLevel;
               }

               if(GameMidlet.gameLevel == 4) {
                  GameMidlet.unlockedLevel = 3;
                  return;
               }
               break;
            }

            System.out.println("snd 777");
            // On game-over and win screens the first press closes the score summary, the next one
            // ends the run.
            if(this.scoreSummaryShown) {
               this.inputDelay = 9;
               this.scoreSummaryShown = false;
               this.panelsClosing = false;
               this.panelsClosed = true;
               return;
            }

            // Counters are cleared; the run then goes to screen 10 if the total score qualifies,
            // else to menu screen 5.
            this.gameOver = false;
            this.levelEnded = false;
            this.gameWon = false;
            this.tickCounter = 0;
            this.hero[0].kills = 0;
            this.elapsedTime = 0;
            this.inputDelay = 0;
            this.lastSpawnTime = 0;
            this.lastPickupTime = 0;
            GameMidlet.paused = false;
            this.canvas.selectionOffset = 0;
            this.canvas.menuSelection[0] = 1;
            if(this.canvas.midlet.store.qualifiesForScore(GameMidlet.totalScore)) {
               this.canvas.screenState = 10;
               return;
            }

            this.canvas.resetMenu();
            this.canvas.screenState = 5;
            this.canvas.loadScreenImages((byte)5);
            this.canvas.menuScrollOffset = 0;
            if(GameMidlet.gameLevel > GameMidlet.unlockedLevel) {
               GameMidlet.unlockedLevel = GameMidlet.gameLevel;
            }

            if(GameMidlet.gameLevel == 4) {
               GameMidlet.unlockedLevel = 3;
               return;
            }
            break;
         }
         case -7:
            // Key -7 cancels the exit confirmation by going back to the Main Menu row.
            if(this.paused && this.pauseSelection == 4) {
               this.pauseSelection = 2;
               return;
            }
            break;
         case -5:
         case Canvas.KEY_NUM5: {
            System.out.println("kkkkkkkkkkkkkkkkkkkkkkkkkkkkkk");
            // Fire while the confirmation is open means yes: music stops and the menu screen 5
            // opens.
            if(this.paused && this.pauseSelection == 4) {
               this.paused = false;
               this.pauseSelection = 0;
               System.out.println("coming herererererererrer-------------");
               this.canvas.soundPlayer.stop();
               if(MusicPlayer.enabled) {
                  this.canvas.soundPlayer.resume((byte)0);
               }

               GameMidlet.paused = false;
               this.canvas.selectionOffset = 1;
               this.canvas.menuSelection[0] = 0;
               this.canvas.resetMenu();
               this.canvas.screenState = 5;
               this.canvas.menuScrollOffset = 0;
               if(GameMidlet.gameLevel > GameMidlet.unlockedLevel) {
                  GameMidlet.unlockedLevel = GameMidlet.gameLevel;
               }

               if(GameMidlet.gameLevel == 4) {
                  GameMidlet.unlockedLevel = 3;
               }
            }

            if(this.gameFinished) {
               if(this.scoreSummaryShown) {
                  this.inputDelay = 9;
                  this.scoreSummaryShown = false;
                  this.panelsClosing = false;
                  this.panelsClosed = true;
                  return;
               }

               this.gameFinished = false;
               this.canvas.soundPlayer.stop();
               GameMidlet.paused = false;
               this.canvas.selectionOffset = 0;
               this.canvas.menuSelection[0] = 1;
               this.canvas.screenState = 10;
               return;
            }

            // Same level-end steps as the soft key: summary, poster, then the next level once the
            // panels are open.
            if(this.levelEnded) {
               System.out.println("level up press 55");
               this.levelTextShown = 0;
               if(!this.panelsClosed && !this.panelsClosing && !this.scoreSummaryShown) {
                  this.scoreSummaryShown = true;
                  this.panelsClosing = false;
                  this.panelsClosed = false;
                  this.inputDelay = 3;
               } else if(this.scoreSummaryShown) {
                  this.inputDelay = 9;
                  this.panelsClosing = false;
                  this.panelsClosed = true;
                  this.scoreSummaryShown = false;
               }

               if(this.infoPanel.height == 0) {
                  this.gameOver = false;
                  this.levelEnded = false;
                  this.gameWon = false;
                  try {
                     GameMidlet.unlockedLevel = GameMidlet.gameLevel;
                     this.canvas.midlet.store.saveLevel();
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  GameMidlet.score = 0;
                  GameMidlet.bonus = 0;
                  ++GameMidlet.gameLevel;
                  this.configureLevel();
                  if(GameMidlet.gameLevel > 4) {
                     this.gameFinished = true;
                     this.resetPanels();
                     GameMidlet.gameLevel = 4;
                  }

                  this.loadLevelBackgrounds();
                  this.hero[0].loadAssets();
                  this.loadEnemySprites();
                  this.startLevel();
                  this.canvas.soundPlayer.stop();
                  if(MusicPlayer.enabled) {
                     this.canvas.soundPlayer.playTrack(0);
                  }

                  this.canvas.soundPlayer.resume((byte)0);
                  return;
               }
               break;
            }

            if(!this.gameWon && !this.gameOver) {
               // In the pause menu, fire acts on the row: resume, toggle music, open or confirm
               // the exit.
               if(this.paused) {
                  switch(this.pauseSelection) {
                  case 0:
                     this.paused = false;
                     if(MusicPlayer.enabled) {
                        this.canvas.soundPlayer.resume((byte)0);
                        return;
                     }
                     break;
                  case 1:
                     if(MusicPlayer.enabled) {
                        MusicPlayer.enabled = false;
                        return;
                     }
                     MusicPlayer.enabled = true;
                     return;
                  case 2:
                     this.pauseSelection = 4;
                     return;
                  case 4: {
                     this.paused = false;
                     this.pauseSelection = 0;
                     this.canvas.soundPlayer.stop();
                     GameMidlet.paused = false;
                     this.canvas.selectionOffset = 0;
                     this.canvas.menuSelection[0] = 1;
                     this.canvas.resetMenu();
                     this.canvas.screenState = 5;
                     this.canvas.menuScrollOffset = 0;
                     if(GameMidlet.gameLevel > GameMidlet.unlockedLevel) {
                        GameMidlet.unlockedLevel = GameMidlet.gameLevel;
                     }

                     if(GameMidlet.gameLevel == 4) {
                        GameMidlet.unlockedLevel = 3;
                     }
                     break;
                  }
                  default:
                     break;
                  }
                  return;
               }

               // During play fire starts an attack from states 1, 2, 3, 5, 8 and 15 and clears
               // fireHeld.
               switch(this.hero[0].state) {
               case 1:
               case 2:
               case 3:
               case 5:
               case 8:
               case 15:
                  this.fireHeld = false;
                  System.out.println("fire in once.....");
                  this.hero[0].clearRequests();
                  this.hero[0].pickPending = true;
                  this.hero[0].frame = 0;
                  break;
               default:
                  break;
               }
               return;
            }

            if(this.scoreSummaryShown) {
               this.inputDelay = 9;
               this.scoreSummaryShown = false;
               this.panelsClosing = false;
               this.panelsClosed = true;
               return;
            }

            this.gameOver = false;
            this.levelEnded = false;
            this.gameWon = false;
            this.tickCounter = 0;
            this.hero[0].kills = 0;
            this.elapsedTime = 0;
            this.inputDelay = 0;
            this.lastSpawnTime = 0;
            this.lastPickupTime = 0;
            GameMidlet.paused = false;
            this.canvas.selectionOffset = 0;
            this.canvas.menuSelection[0] = 1;
            this.canvas.soundPlayer.stop();
            if(this.canvas.midlet.store.qualifiesForScore(GameMidlet.totalScore)) {
               this.canvas.screenState = 10;
               return;
            }

            this.canvas.resetMenu();
            this.canvas.screenState = 5;
            this.canvas.loadScreenImages((byte)5);
            this.canvas.menuScrollOffset = 0;
            if(GameMidlet.gameLevel > GameMidlet.unlockedLevel) {
               GameMidlet.unlockedLevel = GameMidlet.gameLevel;
            }

            if(GameMidlet.gameLevel == 4) {
               GameMidlet.unlockedLevel = 3;
               return;
            }
            break;
         }
         case -4:
         case Canvas.KEY_NUM6:
            // The right key speeds up the level as in onKeyTap, and on the Sound row raises
            // soundLevel up to 3, turning music on.
            if(GameMidlet.gameLevel <= 2 && !this.paused) {
               for(int i = 0; i < 3; ++i) {
                  this.backgrounds[i].autoScroll = false;
                  this.backgrounds[i].stopped = false;
                  this.backgrounds[i].scrollInterval = 0;
               }

               if(this.backgrounds[2].scrollSpeed < 50) {
                  this.backgrounds[2].speedUp(1);
                  this.propagateScrollSpeed();
               }
            }

            if(this.pauseSelection == 1) {
               if(!MusicPlayer.enabled) {
                  MusicPlayer.enabled = true;
               }

               if(this.canvas.soundLevel < 3) {
                  ++this.canvas.soundLevel;
                  this.canvas.soundPlayer.reset(0);
                  return;
               }
            }
            break;
         case -3:
         case Canvas.KEY_NUM4:
            // The left key slows the level above speed 8, and on the Sound row lowers soundLevel;
            // from level 1 or below it goes to 0 and music stops.
            if(GameMidlet.gameLevel <= 2 && !this.paused && this.backgrounds[2].scrollSpeed > 8) {
               this.backgrounds[2].slowDown(1);
               this.propagateScrollSpeed();
            }

            if(this.pauseSelection == 1) {
               if(this.canvas.soundLevel <= 1) {
                  this.canvas.soundLevel = 0;
                  MusicPlayer.enabled = false;
                  this.canvas.soundPlayer.stop();
                  return;
               }

               --this.canvas.soundLevel;
               this.canvas.soundPlayer.reset(0);
            }
            break;
         case -2:
         case Canvas.KEY_NUM8:
            if(this.gameFinished && !this.scoreSummaryShown || this.gameOver || this.gameWon) {
               if(!this.canvas.lastPage && this.canvas.pageNumber + 1 < this.canvas.lineRanges.size()) {
                  ++this.canvas.pageNumber;
               } else if(this.canvas.lastPage) {
                  return;
               }

               if(this.canvas.usePageMultiplier) {
                  this.canvas.firstLineIndex = (this.canvas.pageNumber - 1) * this.canvas.linesPerPage;
               } else {
                  this.canvas.firstLineIndex = this.canvas.pageNumber - 1;
               }

               if(this.canvas.firstLineIndex + this.canvas.linesPerPage > this.canvas.lineRanges.size() - 1) {
                  this.canvas.lastPage = true;
                  return;
               }

               this.canvas.lastPage = false;
               return;
            }

            // In the pause menu down moves 0 → 1 → 2 and wraps to 0.
            if(this.paused) {
               if(this.pauseSelection < 2) {
                  ++this.pauseSelection;
                  return;
               }

               this.pauseSelection = 0;
               return;
            }

            // Without a dive on levels 0 to 2, the key pages the level-up text once the panels
            // have opened.
            if(GameMidlet.gameLevel <= 2 && (this.hero[0].state != 5 && this.hero[0].state != 8 || this.backgrounds[2].scrollSpeed <= 0)) {
               if(this.levelEnded && this.infoPanel.height == 0) {
                  if(!this.canvas.lastPage && this.canvas.pageNumber + 1 < this.canvas.lineRanges.size()) {
                     ++this.canvas.pageNumber;
                  } else if(this.canvas.lastPage) {
                     return;
                  }

                  if(this.canvas.usePageMultiplier) {
                     this.canvas.firstLineIndex = (this.canvas.pageNumber - 1) * this.canvas.linesPerPage;
                  } else {
                     this.canvas.firstLineIndex = this.canvas.pageNumber - 1;
                  }

                  if(this.canvas.firstLineIndex + this.canvas.linesPerPage > this.canvas.lineRanges.size() - 1) {
                     this.canvas.lastPage = true;
                     return;
                  }

                  this.canvas.lastPage = false;
                  return;
               }
               break;
            }

            if(GameMidlet.gameLevel <= 2) {
               this.hero[0].diveTimer = this.hero[0].jumpHeight + 60;
            }

            // A dive sets state 3; on levels 0 to 2 it also starts the dive timer at jumpHeight +
            // 60.
            this.hero[0].state = 3;
            return;
         case -1:
         case Canvas.KEY_NUM2:
            // On end screens the up key pages back while past page 1.
            if(this.gameFinished && !this.scoreSummaryShown || this.gameOver || this.gameWon) {
               if(this.canvas.pageNumber > 1) {
                  --this.canvas.pageNumber;
                  this.canvas.lastPage = false;
                  if(this.canvas.usePageMultiplier) {
                     this.canvas.firstLineIndex = (this.canvas.pageNumber - 1) * this.canvas.linesPerPage;
                     return;
                  }

                  this.canvas.firstLineIndex = this.canvas.pageNumber - 1;
                  return;
               }
               break;
            }

            // In the pause menu up moves 2 → 1 → 0 and wraps to 2.
            if(this.paused) {
               if(this.pauseSelection > 0) {
                  --this.pauseSelection;
                  return;
               }

               this.pauseSelection = 2;
               return;
            }

            // Without a jump on levels 0 to 2, the key pages the level-up text back once the
            // panels have opened.
            if(GameMidlet.gameLevel <= 2 && (this.hero[0].state != 5 && this.hero[0].state != 6 && this.hero[0].state != 7 && this.hero[0].state != 8 && this.hero[0].state != 9
                  && this.hero[0].state != 10 || this.backgrounds[2].scrollSpeed <= 0)) {
               if(this.levelEnded && this.infoPanel.height == 0 && this.canvas.pageNumber > 1) {
                  --this.canvas.pageNumber;
                  this.canvas.lastPage = false;
                  if(this.canvas.usePageMultiplier) {
                     this.canvas.firstLineIndex = (this.canvas.pageNumber - 1) * this.canvas.linesPerPage;
                     return;
                  }

                  this.canvas.firstLineIndex = this.canvas.pageNumber - 1;
                  return;
               }
               break;
            }

            if(GameMidlet.gameLevel <= 2) {
               this.hero[0].riseTimer = this.hero[0].jumpHeight + 60;
            }

            // A jump sets state 2 after clearing pending requests.
            this.hero[0].clearRequests();
            this.hero[0].state = 2;
            return;
         case Canvas.KEY_NUM3:
            // KEY_NUM3 is the special attack: nothing on levels 0 and 1, state 14 on level 2 and
            // 13 from level 3 at full power, and a plain attack otherwise.
            if(!this.paused) {
               switch(this.hero[0].state) {
               case 1:
               case 2:
               case 3:
               case 5:
               case 8:
               case 15:
                  this.hero[0].clearRequests();
                  if(GameMidlet.gameLevel < 2) {
                     return;
                  }

                  if(GameMidlet.gameLevel == 2 && this.hero[0].power >= 100) {
                     this.hero[0].state = 14;
                     this.hero[0].resetRequested = true;
                  } else if(GameMidlet.gameLevel >= 3 && this.hero[0].power >= 100) {
                     this.hero[0].state = 13;
                     this.hero[0].resetRequested = true;
                  } else {
                     this.hero[0].pickPending = true;
                  }

                  this.hero[0].frame = 0;
                  break;
               default:
                  break;
               }
               return;
            }
            break;
         default:
            break;
         }
         return;
      }

      // With a hint visible, any key after the delay only closes the hint.
      if(this.inputDelay <= 0 && this.hintVisible) {
         this.hintVisible = false;
      }
   }

   /**
    * Loads the current level's layers, hero and enemy sprites and the health pickup sprites into
    * group 2, then calls startLevel; only then are loaded and fadeStep updated. Exceptions are
    * printed and leave loaded false.
    */
   public final void startGame() {
      try {
         this.canvas.soundPlayer.stop();
         // Entering mid-level pauses play; the intro and end screens are left unpaused.
         if(!this.levelEnded && !this.gameOver && !this.gameWon && !this.gameFinished && this.hero[0].state != 0) {
            this.paused = true;
         }

         this.canvas.soundPlayer.stop();
         System.gc();
         GameMidlet.paused = true;
         this.loadLevelBackgrounds();
         this.hero[0].loadAssets();
         this.loadEnemySprites();
         SpriteLoader.loadImage(2, "/Images/Power Ups/health_sprite.png");
         this.healthSprites.loadLevel(2, "/Images/Power Ups/health.ani");
         this.startLevel();
         if(MusicPlayer.enabled) {
            this.canvas.soundPlayer.reset(0);
         }

         System.gc();
         this.loaded = true;
         ++this.canvas.fadeStep;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // Last level: the boss at enemies[0] releases minions around itself.
   private void spawnBossMinions() {
      // Each call picks at most one pattern: a rare single shot first, else an upper wave, else a
      // lower wave; if none is picked nothing spawns. Nothing here waits on lastSpawnTime, so the
      // random checks run on every gameplay frame.
      int type = 0;
      int spawnX = 0;
      int spawnY = 0;
      int upperWave = 0;
      int singleShot = 0;
      int lowerWave = 0;
      int count = 2;
      if(GameMidlet.randomBelow(347) % 31 == 0) {
         singleShot = 1;
         type = 1;
      } else if(GameMidlet.randomBelow(57) % 3 == 0) {
         upperWave = 1;
         type = 3;
      } else if(GameMidlet.randomBelow(30) % 7 == 0) {
         lowerWave = 1;
         type = 3;
      }

      if(this.activeEnemies < 25 && (singleShot != 0 || upperWave != 0 || lowerWave != 0)) {
         // count is 2, so the loop runs once and spawns one minion; with only one free slot count
         // becomes 1 and nothing spawns.
         if(2 > 25 - this.activeEnemies) {
            count = 25 - this.activeEnemies;
         }

         for(int n = 1; n < count; ++n) {
            int i = 1;
            // The search starts at slot 1 so the boss in slot 0 is never reused.
            while(i < 25) {
               if(this.enemies[i].active) {
                  ++i;
                  continue;
               }

               // Spawn points are offsets from the boss's screen position: a single shot comes out
               // 42 pixels to its left; the waves come from lower or upper points, sometimes as
               // type 2.
               if(singleShot != 0) {
                  spawnX = this.enemies[0].posX - 42;
                  spawnY = this.enemies[0].posY + this.backgrounds[2].bgLeft.y + 66;
               } else if(lowerWave != 0) {
                  if(GameMidlet.randomBelow(57) % 3 == 0) {
                     spawnX = this.enemies[0].posX + 21;
                     spawnY = this.enemies[0].posY + this.backgrounds[2].bgLeft.y + 122;
                  } else if(GameMidlet.randomBelow(30) % 7 == 0) {
                     spawnX = this.enemies[0].posX + 27;
                     spawnY = this.enemies[0].posY + this.backgrounds[2].bgLeft.y + 134;
                     type = 2;
                  } else {
                     spawnX = this.enemies[0].posX + 21;
                     spawnY = this.enemies[0].posY + this.backgrounds[2].bgLeft.y + 146;
                  }
               } else if(upperWave != 0) {
                  if(GameMidlet.randomBelow(57) % 3 == 0) {
                     spawnX = this.enemies[0].posX + 20;
                     spawnY = this.enemies[0].posY + this.backgrounds[2].bgLeft.y + 1;
                  } else if(GameMidlet.randomBelow(30) % 7 == 0) {
                     spawnX = this.enemies[0].posX + 27;
                     spawnY = this.enemies[0].posY + this.backgrounds[2].bgLeft.y + 13;
                     type = 2;
                  } else {
                     spawnX = this.enemies[0].posX + 20;
                     spawnY = this.enemies[0].posY + this.backgrounds[2].bgLeft.y + 24;
                  }
               }

               this.lastSpawnTime = this.elapsedTime;
               this.enemies[i].spawn(this.backgrounds[2].bgLeft, type, spawnX, spawnY);
               this.enemies[i].speed += GameMidlet.randomBelow(5);
               ++this.activeEnemies;
               // configureLevel runs again after each spawn and sets health 1 and damage 40 on the
               // minion slots.
               this.configureLevel();
               break;
            }
         }
      }
   }

   /**
    * Spawns enemies from the right edge on levels other than the last, at most perWave per call
    * and only while fewer than maxActive are active and the spawn interval has passed.
    */
   private void spawnEnemies(LevelScroller scroller, PlayerCharacter player) {
      int type = 0;
      int maxActive = 3;
      int perWave = 1;
      // On levels 1 and 3 a quarter of the random values give type 1 enemies.
      if((GameMidlet.gameLevel == 1 || GameMidlet.gameLevel == 3) && GameMidlet.randomBelow(97) % 4 == 0) {
         type = 1;
      }

      switch(GameMidlet.gameLevel) {
      case 0:
         maxActive = 3;
         perWave = 1;
         break;
      case 1:
         maxActive = 3;
         perWave = 2;
         break;
      case 2:
         maxActive = 4;
         perWave = 2;
         break;
      case 3:
         maxActive = 3;
         perWave = 2;
         break;
      default:
         break;
      }

      // Level 2 waits a fixed 5 time units between spawns; other levels wait 5 less a random
      // amount.
      int interval = 5;
      if(GameMidlet.gameLevel != 2) {
         interval = 5 - GameMidlet.randomBelow(4);
      }

      if(this.elapsedTime - this.lastSpawnTime >= interval && this.activeEnemies < maxActive) {
         // A wave is cut to the free active places: 2 per wave with 1 active and a limit of 3
         // gives 2; with 2 active it gives 1.
         if(perWave > maxActive - this.activeEnemies) {
            perWave = maxActive - this.activeEnemies;
         }

         for(int n = 0; n < perWave; ++n) {
            int i = 0;
            while(i < 25) {
               if(this.enemies[i].active) {
                  ++i;
                  continue;
               }

               int spawnY;
               if(GameMidlet.gameLevel == 2) {
                  spawnY = GameMidlet.randomBelow(160) - GameMidlet.randomBelow(50) + n * 35 + GameMidlet.randomBelow(15);
               } else {
                  // Outside level 2 enemies appear near the hero's screen height, offset by half
                  // the frame width, random jitter and 25 pixels per enemy in the wave.
                  spawnY = scroller.bgLeft.y + player.posY + (SpriteLoader.groups[1][player.state].frames[player.frame].width >> 1) + GameMidlet.randomBelow(10) + n * 25
                        - GameMidlet.randomBelow(10);
                  this.enemies[i].speed = 2;
               }

               // Positions too close to either edge move 70 pixels inward: y 280 becomes 210, and
               // y -10 becomes 60.
               if(spawnY + 70 >= 320) {
                  spawnY -= 70;
               } else if(spawnY < 0) {
                  spawnY += 70;
               }

               this.lastSpawnTime = this.elapsedTime;
               // x is 245 + 15 per wave index plus up to 15 random pixels, just off the right
               // edge.
               this.enemies[i].spawn(this.backgrounds[2].bgLeft, type, 245 + n * 15 + GameMidlet.randomBelow(15), spawnY);
               if(GameMidlet.gameLevel != 2) {
                  this.enemies[i].speed += GameMidlet.randomBelow(20);
               } else {
                  this.enemies[i].speed = 2;
               }

               ++this.activeEnemies;
               this.configureLevel();
               break;
            }
         }
      }
   }

   /**
    * Activates the single pickup at the right edge once the pickup interval has passed; the caller
    * only calls this while the pickup is inactive.
    */
   private void spawnProjectile(LevelScroller scroller, PlayerCharacter player) {
      int range;
      // Shift binds after division, so range = (health / levelTime) * 2: health 100 over levelTime
      // 180 gives 0, which is raised to 5.
      if((range = player.health / GameMidlet.levelTime << 1) <= 0) {
         range = 5;
      }

      int delay = GameMidlet.randomBelow(range);
      // A new pickup comes at least 15 time units after the last one, plus a random delay below
      // range.
      if(this.elapsedTime - this.lastPickupTime >= delay + 15) {
         int spawnY;
         if((spawnY = GameMidlet.randomBelow(100) + 40) + 50 >= 320) {
            spawnY -= GameMidlet.randomBelow(30);
         }

         this.lastPickupTime = this.elapsedTime;
         Follower pickup = this.projectiles[0];
         Bounds area = scroller.bgLeft;
         pickup.x = 242;
         // The screen y is converted into layer coordinates by subtracting bgLeft.y.
         pickup.y = spawnY - area.y;
         pickup.kind = 0;
         pickup.active = true;
         pickup.chasing = false;
         pickup.frame = 0;
      }
   }

   /**
    * Puts both 165-pixel panels just off screen, one above and one below, and starts the
    * sliding-in phase.
    */
   private void resetPanels() {
      this.infoPanel.set(0, -165, 240, 165);
      this.opponentPanel.set(0, 320, 240, 165);
      this.panelsClosing = true;
      this.panelsClosed = false;
   }

   /**
    * Slides the panels 5 pixels per frame: the top one reaches y 0 after 33 frames, ending the
    * closing phase, while the bottom one stops at y 160. Input stays blocked while they move.
    */
   private void slidePanelsIn(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(this.infoPanel.x, this.infoPanel.y, this.infoPanel.width, this.infoPanel.height);
      g.setColor(0);
      g.fillRect(this.opponentPanel.x, this.opponentPanel.y, this.opponentPanel.width, this.opponentPanel.height);
      this.inputDelay = 5;
      if(this.infoPanel.y < 0) {
         this.infoPanel.y += 5;
      }

      if(this.opponentPanel.y > 160) {
         this.opponentPanel.y -= 5;
      }

      if(this.infoPanel.y >= 0) {
         this.infoPanel.y = 0;
         this.panelsClosing = false;
         this.inputDelay = 0;
      }

      if(this.opponentPanel.y + this.opponentPanel.height < 320) {
         this.opponentPanel.y = 320 - this.opponentPanel.height;
      }
   }

   /**
    * Moves the panels apart 5 pixels per frame; the top panel's height becomes 0 when it has left
    * the screen, which is the signal other methods test.
    */
   private void slidePanelsOut(Graphics g) {
      g.setColor(0);
      g.fillRect(this.infoPanel.x, this.infoPanel.y, this.infoPanel.width, this.infoPanel.height);
      g.fillRect(this.opponentPanel.x, this.opponentPanel.y, this.opponentPanel.width, this.opponentPanel.height);
      this.inputDelay = 5;
      if(this.infoPanel.y + this.infoPanel.height > 0) {
         this.infoPanel.y -= 5;
      }

      if(this.opponentPanel.y < 320) {
         this.opponentPanel.y += 5;
      }

      if(this.infoPanel.y + this.infoPanel.height <= 0) {
         this.infoPanel.y = -1 * this.infoPanel.height;
         this.infoPanel.height = 0;
         this.inputDelay = 0;
      }

      if(this.opponentPanel.y > 320) {
         this.opponentPanel.y = 320;
         this.opponentPanel.height = 0;
         this.inputDelay = 0;
      }
   }

   /**
    * Draws the score summary centred around y 160, assuming 5 pixels per character. With a
    * previous score there are 4 rows and the first line is at 160 - 42 + 14 = 132; without one, 3
    * rows.
    */
   private void drawScoreSummary(Graphics g) {
      int rows = 4;
      this.canvas.drawText(g, "Score Summary", (240 - 13 * 5) / 2 - 5, 15, (byte)1);
      if(GameMidlet.previousScore == 0) {
         rows = 3;
      }

      int y = 160 - (rows * 21 >> 1);
      if(GameMidlet.previousScore != 0) {
         y += 14;
         this.canvas.drawText(g, "Previous: " + GameMidlet.previousScore,
               (240 - ("Previous: " + GameMidlet.previousScore).length() * 5) / 2 - 5, y,
               (byte)0);
      }

      y += 14;
      this.canvas.drawText(g, "Score: " + GameMidlet.score,
            (240 - ("Score: " + GameMidlet.score).length() * 5) / 2 - 5, y,
            (byte)0);
      y += 14;
      this.canvas.drawText(g, "Bonus: " + GameMidlet.bonus,
            (240 - ("Bonus: " + GameMidlet.bonus).length() * 5) / 2 - 5, y, (byte)0);
      y += 14;
      // Total is computed here from the three parts, the same sum updateTotalScore stores.
      this.canvas.drawText(g, "Total: " + (GameMidlet.previousScore + GameMidlet.score + GameMidlet.bonus),
            (240 - ("Total: " + (GameMidlet.previousScore + GameMidlet.score + GameMidlet.bonus))
            .length() * 5) / 2 - 5, y, (byte)0);
      this.canvas.drawText(g, "Next", 3, 307, (byte)0);
   }

   /**
    * Adds 10 points per collected pickup to the bonus, then recomputes the total: 3 pickups add
    * 30.
    */
   private void updateTotalScore() {
      GameMidlet.bonus += this.hero[0].bonus * 10;
      GameMidlet.totalScore = GameMidlet.previousScore + GameMidlet.score + GameMidlet.bonus;
   }

   // Moves the hero towards the vertical centre of the screen for the end-of-level sequence.
   private void updatePlayer(PlayerCharacter player, LevelScroller scroller) {
      int distance = 0;
      int above = 0;
      player.clearRequests();
      // Once the delay after the state 12 animation has run out and the hero is back in state 1 or
      // 16, the score summary opens.
      if(this.inputDelay <= 0 && player.lastState == 12 && (player.state == 1 || player.state == 16)) {
         this.panelsClosed = false;
         this.panelsClosing = false;
         this.scoreSummaryShown = true;
      }

      if(player.state != 12) {
         // distance is measured from the centre of the hero's frame to screen row 160, with above
         // set when the centre is at or above it.
         if(scroller.bgLeft.y + player.posY + (SpriteLoader.groups[1][player.state].frames[player.frame].height >> 1) <= 160) {
            above = 1;
            distance = 160 - (scroller.bgLeft.y + player.posY + (SpriteLoader.groups[1][player.state].frames[player.frame].height >> 1));
         } else {
            distance = scroller.bgLeft.y + player.posY + (SpriteLoader.groups[1][player.state].frames[player.frame].height >> 1) - 160;
         }

         // Within 15 pixels of the centre at frame 0, the hero snaps to centre; state 12 plays
         // once (latched by lastState), blocking input for its frame count plus 10 frames.
         if(player.frame == 0 && Math.abs(160 - (scroller.bgLeft.y + player.posY + (SpriteLoader.groups[1][player.state].frames[player.frame].height >> 1))) <= 15) {
            player.posY = 160 - scroller.bgLeft.y - (SpriteLoader.groups[1][player.state].frames[player.frame].height >> 1);
            above = 0;
            distance = 0;
            if(!this.panelsClosing && player.lastState != 12) {
               player.state = 12;
               player.lastState = 12;
               this.inputDelay = SpriteLoader.groups[1][player.state].frameCount + 10;
            } else {
               player.state = 1;
            }

            player.posX = 5;
            player.frame = 0;
            player.diveTimer = 0;
            player.riseTimer = 0;
         }
      }

      // Under 10 pixels the whole remaining distance is moved; otherwise 1 pixel per frame while
      // panels close and 2 otherwise.
      if(above != 0) {
         if(distance < 10) {
            player.fall(distance);
         } else if(this.panelsClosing) {
            player.fall(1);
         } else {
            player.fall(2);
         }
      } else if(distance < 10) {
         player.rise(distance);
      } else if(this.panelsClosing) {
         player.rise(1);
      } else {
         player.rise(2);
      }

      player.update(this.backgrounds[2]);
      for(int i = 0; i < 3; ++i) {
         this.backgrounds[i].update();
      }
   }

   /**
    * Runs one gameplay frame when not paused and no hint shows: contact damage, attack hits,
    * platform landing, hero update, camera and layer scrolling, pickup and enemy updates, hints,
    * end checks, the level clock and spawning. The drawing at the end always happens, so pause and
    * hints freeze the picture.
    */
   private void paintGameplayFrame(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      int touched = 0;
      if(!this.paused && !this.hintVisible) {
         if(this.hero[0].state == 0) {
            this.hero[0].clearRequests();
            this.backgrounds[2].scrollSpeed = 0;
            this.backgrounds[2].pendingScroll = 0;
            if(this.hero[0].frame > 14) {
               this.backgrounds[2].scrollSpeed = 15;
            }
         }

         // Every overlapping enemy in state 1 hurts the hero by damage minus defense, once per
         // frame of contact: damage 40 with defense 4 takes 36.
         for(int i = 0; i < 25; ++i) {
            if(this.hero[0].visible && this.enemies[i].active && this.enemies[i].state == 1 && checkBulletHit(this.backgrounds[2], this.hero[0], this.enemies[i], true) && this.hero[0].state != 15 && this.hero[0].state != 16) {
               this.hero[0].health -= this.enemies[i].damage - this.hero[0].defense;
               touched = 1;
            }
         }

         // Level 2's special attack, on frame 3, kills every active enemy on screen, and on each
         // frame it shows it adds 80 health and counts one kill.
         if(GameMidlet.gameLevel == 2 && (this.hero[0].state == 13 || this.hero[0].state == 14) && this.hero[0].visible && this.hero[0].frame == 3) {
            for(int i = 0; i < 25; ++i) {
               if(this.enemies[i].active && this.enemies[i].posX <= 240) {
                  this.enemies[i].state = 2;
                  this.enemies[i].frame = 0;
                  this.enemies[i].speed = 2;
                  this.enemies[i].health = 0;
               }
            }

            this.hero[0].health += 80;
            ++this.hero[0].kills;
            // Kills up to killTarget give score; later ones give bonus: with target 30 the 31st
            // kill adds 15 bonus.
            if(this.hero[0].kills <= GameMidlet.killTarget) {
               GameMidlet.score += this.killPoints;
            } else {
               GameMidlet.bonus += this.bonusPoints;
            }
         } else {
            switch(this.hero[0].state) {
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
               // In attack states each hit knocks the enemy into state 2, gives the hero 10 health
               // and takes one health from the enemy; enemies already in state 2 or 3 or at 0
               // health are skipped.
               for(int i = 0; i < 25; ++i) {
                  if(this.hero[0].visible && this.enemies[i].active && this.hero[0].frame > 0 && checkBulletHit(this.backgrounds[2], this.hero[0], this.enemies[i], false) && this.enemies[i].state != 2
                        && this.enemies[i].state != 3 && this.enemies[i].health > 0) {
                     if(GameMidlet.gameLevel == 4) {
                        if(this.enemies[i].type == 0) {
                           this.enemies[i].speed = 0;
                           this.enemies[i].state = 2;
                           this.enemies[i].frame = 0;
                        } else {
                           this.enemies[i].state = 2;
                           this.enemies[i].frame = 0;
                           this.enemies[i].speed = 2;
                        }
                     } else {
                        this.enemies[i].state = 2;
                        this.enemies[i].frame = 0;
                        this.enemies[i].speed = 2;
                     }

                     this.hero[0].health += 10;
                     --this.enemies[i].health;
                     if(this.enemies[i].health <= 0) {
                        ++this.hero[0].kills;
                        if(this.hero[0].kills <= GameMidlet.killTarget) {
                           GameMidlet.score += this.killPoints;
                        } else {
                           GameMidlet.bonus += this.bonusPoints;
                        }
                     }
                  }
               }
               break;
            default:
               break;
            }
         }

         try {
            if(GameMidlet.gameLevel <= 2) {
               this.checkPlatformLanding();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.hero[0].update(this.backgrounds[2]);
         // A hurt hero loses a fifth of the speed, floored at 8: speed 20 calls slowDown(4).
         if(this.hero[0].hurt) {
            this.backgrounds[2].slowDown(this.backgrounds[2].scrollSpeed / 5);
            if(this.backgrounds[2].scrollSpeed < 8) {
               this.backgrounds[2].scrollSpeed = 8;
            }

            this.propagateScrollSpeed();
         }

         this.selectActiveSegment(this.backgrounds[2]);
         switch(this.hero[0].state) {
         case 1:
         case 2:
         case 3:
         case 4:
         case 15:
         case 16:
            if(GameMidlet.gameLevel != 4) {
               this.scrollCamera(this.backgrounds[2]);
            }
            break;
         default:
            break;
         }

         if(GameMidlet.gameLevel != 4) {
            this.followPlayer();
         }

         for(int i = 0; i < 3; ++i) {
            this.backgrounds[i].update();
         }

         this.projectiles[0].update(this.backgrounds[2], this.hero[0]);
         if(this.hero[0].segment == 0) {
            int count = 0;
            for(int i = 0; i < 25; ++i) {
               if(this.enemies[i].active) {
                  this.enemies[i].update(this.backgrounds[2].bgLeft, GameMidlet.playerBounds, this.backgrounds[2].scrollSpeed);
                  ++count;
               }
            }

            // This sets activeEnemies equal to the number of active slots counted this frame.
            this.activeEnemies -= this.activeEnemies - count;
         } else {
            int count = 0;
            for(int i = 0; i < 25; ++i) {
               if(this.enemies[i].active) {
                  this.enemies[i].update(this.backgrounds[2].bgRight, GameMidlet.playerBounds, this.backgrounds[2].scrollSpeed);
                  ++count;
               }
            }

            this.activeEnemies -= this.activeEnemies - count;
         }

         if(GameMidlet.hintsEnabled) {
            this.checkHints();
         }

         // Level end: levels 0 to 2 use checkLevelComplete, level 3 moves on to the boss fight,
         // the last level ends on boss or time, and hero state 16 ends the run as game over.
         if(this.hero[0].state != 16) {
            if(GameMidlet.gameLevel <= 2) {
               this.checkLevelComplete();
            } else if(GameMidlet.gameLevel == 3 && this.backgrounds[0].image.getWidth() + this.backgrounds[0].bgLeft.x <= 240 + 81 / this.backgrounds[0].scrollInterval) {
               ++GameMidlet.gameLevel;
               for(int i = 0; i < 25; ++i) {
                  this.enemies[i].type = 0;
                  this.enemies[i].posX = 0;
                  this.enemies[i].posY = 0;
                  this.enemies[i].active = false;
                  this.enemies[i].health = 1;
                  this.enemies[i].state = 0;
                  this.enemies[i].frame = 0;
                  this.enemies[i].hit = false;
                  this.enemies[i].finished = false;
                  this.enemies[i].speed = 10;
               }

               this.configureLevel();
               this.loadEnemySprites();
               this.hero[0].state = 1;
               this.hero[0].frame = 0;
               this.hero[0].posX = 5;
               this.hero[0].clearRequests();
               this.enemies[0].active = true;
               int bossX = 240 + 81 / this.backgrounds[0].scrollInterval;
               this.enemies[0].spawn(this.backgrounds[2].bgLeft, 0, bossX, 85);
               this.enemies[0].type = 0;
               this.enemies[0].speed = this.backgrounds[0].scrollSpeed;
               this.enemies[0].state = 0;
               this.enemies[0].frame = 0;
            } else if(GameMidlet.gameLevel == 4) {
               // Once the far image's end is reached it is pinned there and every layer and the
               // boss stop; before that the level slows by an eighth of its speed per frame, to no
               // less than 6.
               if(this.backgrounds[0].image.getWidth() + this.backgrounds[0].bgLeft.x <= 240) {
                  this.backgrounds[0].bgLeft.x = -1 * (this.backgrounds[0].image.getWidth() - 240);
                  this.enemies[0].speed = 0;
                  for(int i = 0; i < 3; ++i) {
                     this.backgrounds[i].scrollSpeed = 0;
                     this.backgrounds[i].pendingScroll = 0;
                  }
               } else {
                  this.backgrounds[2].slowDown(this.backgrounds[2].scrollSpeed / 8);
                  if(this.backgrounds[2].scrollSpeed <= 6) {
                     this.backgrounds[2].scrollSpeed = 6;
                  }

                  this.propagateScrollSpeed();
                  this.enemies[0].speed = this.backgrounds[0].scrollSpeed;
               }

               // The fight ends when time runs out or the boss is gone; winning needs the kill
               // target and the boss gone.
               if(this.elapsedTime >= this.levelDuration || !this.enemies[0].active) {
                  if(this.hero[0].kills >= GameMidlet.killTarget && !this.enemies[0].active) {
                     this.gameWon = true;
                     this.hero[0].health = 1;
                     this.hero[0].state = 1;
                     this.hero[0].frame = 0;
                     this.resetPanels();
                     this.updateTotalScore();
                     if(GameMidlet.gameLevel > GameMidlet.unlockedLevel) {
                        GameMidlet.unlockedLevel = GameMidlet.gameLevel;
                     }

                     if(GameMidlet.gameLevel == 4) {
                        GameMidlet.unlockedLevel = 3;
                     }

                     this.inputDelay = 8;
                  } else {
                     this.gameOver = true;
                     if(GameMidlet.gameLevel > GameMidlet.unlockedLevel) {
                        GameMidlet.unlockedLevel = GameMidlet.gameLevel;
                     }

                     if(GameMidlet.gameLevel == 4) {
                        GameMidlet.unlockedLevel = 3;
                     }

                     this.resetPanels();
                     this.updateTotalScore();
                     this.inputDelay = 5;
                  }
               }
            }
         } else {
            this.gameOver = true;
            this.hero[0].health = 1;
            this.hero[0].state = 1;
            this.hero[0].frame = 0;
            this.resetPanels();
            this.updateTotalScore();
            if(GameMidlet.gameLevel > GameMidlet.unlockedLevel) {
               GameMidlet.unlockedLevel = GameMidlet.gameLevel;
            }

            if(GameMidlet.gameLevel == 4) {
               GameMidlet.unlockedLevel = 3;
            }

            this.inputDelay = 8;
         }

         this.hero[0].baseY = this.hero[0].posY;
         if(this.elapsedTime < this.levelDuration) {
            ++this.tickCounter;
            // One time unit passes roughly every second.
            if(this.tickCounter * this.frameTime >= 999) {
               this.tickCounter = 0;
               ++this.elapsedTime;
               // From level 2, power gains 5 per unit up to 100, except during the specials; from
               // 0 it is full after 20 units. Levels 0 and 1 keep power at 0.
               if(GameMidlet.gameLevel >= 2 && this.hero[0].state != 13 && this.hero[0].state != 14) {
                  this.hero[0].power += 5;
                  if(this.hero[0].power > 100) {
                     this.hero[0].power = 100;
                  }
               } else {
                  this.hero[0].power = 0;
               }
            }
         }

         // No spawning during the intro; enemies also wait for a visible hero.
         if(this.hero[0].state != 0) {
            if(this.hero[0].visible) {
               if(GameMidlet.gameLevel != 4) {
                  this.spawnEnemies(this.backgrounds[2], this.hero[0]);
               } else {
                  this.spawnBossMinions();
               }
            }

            if(!this.projectiles[0].active) {
               this.spawnProjectile(this.backgrounds[2], this.hero[0]);
            }
         }
      }

      // Drawn back to front: layers, hero, enemies, pickup, HUD and timeline, then the damage
      // border, hint and pause menu on top.
      this.backgrounds[0].drawScrolling(g);
      this.backgrounds[1].drawScrolling(g);
      this.backgrounds[2].drawSprites(g);
      this.hero[0].render(g, this.backgrounds[2]);
      for(int i = 0; i < 25; ++i) {
         if(this.enemies[i].active) {
            this.enemies[i].render(g, this.backgrounds[2].bgLeft);
         }
      }

      this.projectiles[0].render(g, this.backgrounds[2].bgLeft);
      this.drawHud(g);
      this.drawProgressBar(g);
      if(this.hero[0].hurt || touched != 0) {
         drawDamageBorder(g);
      }

      if(GameMidlet.hintsEnabled && this.hintVisible) {
         this.drawHint(g);
      }

      // hurt is cleared only after drawing, so the damage border shows for at least one frame;
      // while paused it stays set.
      if(!this.paused) {
         this.hero[0].hurt = false;
      }

      if(this.paused) {
         this.drawPauseMenu(g);
      }
   }

   /**
    * Draws the pause menu over the frozen game; the selected row is drawn again with text style 1.
    */
   private void drawPauseMenu(Graphics g) {
      String[] items = {"Resume", "Sound", "Main Menu"};
      Bounds panel = new Bounds();
      panel.set(0, 135, 240, 50);
      g.setColor(0);
      g.fillRect(panel.x, panel.y + 5, panel.width, panel.height);
      this.canvas.drawText(g, items[0], 96, 146, (byte)0);
      this.canvas.drawText(g, items[1], 96, 160, (byte)0);
      this.canvas.drawText(g, items[2], 96, 174, (byte)0);
      if(this.pauseSelection == 0) {
         this.canvas.drawText(g, items[0], 96, 146, (byte)1);
      } else if(this.pauseSelection == 1) {
         if(MusicPlayer.enabled) {
            this.canvas.drawText(g, items[1], 96, 160, (byte)1);
         } else {
            this.canvas.drawText(g, items[1], 96, 160, (byte)1);
         }
      } else if(this.pauseSelection == 2) {
         this.canvas.drawText(g, items[2], 96, 174, (byte)1);
      }

      if(this.pauseSelection == 1) {
         g.setColor(255, 255, 255);
      } else {
         g.setColor(7960953);
      }

      // Volume indicator bars.
      g.drawRect(138, 163, 4, 6);
      g.drawRect(144, 162, 4, 7);
      g.drawRect(150, 161, 4, 8);
      // Filled bars up to soundLevel: level 2 fills the first two.
      if(this.canvas.soundLevel > 0) {
         g.setColor(255, 0, 0);
         if(this.canvas.soundLevel == 1) {
            g.fillRect(139, 164, 3, 5);
         } else if(this.canvas.soundLevel == 2) {
            g.fillRect(139, 164, 3, 5);
            g.fillRect(145, 163, 3, 6);
         } else if(this.canvas.soundLevel == 3) {
            g.fillRect(139, 164, 3, 5);
            g.fillRect(145, 163, 3, 6);
            g.fillRect(151, 162, 3, 7);
         }
      }

      // Row 4 covers the menu with the exit question and shows YES and NO soft labels instead of
      // SELECT.
      if(this.pauseSelection == 4) {
         g.setColor(0);
         g.fillRect(panel.x, panel.y, panel.width, panel.height);
         this.canvas.drawText(g, "Do you want to exit?", (240 - 20 * 5) / 2 - 12, panel.y + (panel.height - 7) / 2, (byte)0);
      }

      if(this.pauseSelection == 4) {
         g.setColor(0);
         g.fillRect(0, 305, 240, 15);
         this.canvas.drawText(g, "YES", 3, 307, (byte)2);
         this.canvas.drawText(g, "NO", 222, 307, (byte)2);
         return;
      }

      g.setColor(0);
      g.fillRect(0, 305, 240, 15);
      this.canvas.drawText(g, "SELECT", 3, 307, (byte)2);
   }

   /**
    * Draws a white outer frame, then three red frames each inset one pixel more.
    */
   private static void drawDamageBorder(Graphics g) {
      Bounds border = new Bounds(0, 0, 240, 320);
      g.setColor(255, 255, 255);
      g.drawRect(border.x, border.y, border.width, border.height);
      for(int i = 1; i < 4; ++i) {
         border.set(border.x + 1, border.y + 1, border.width - 2, border.height - 2);
         g.setColor(255, 0, 0);
         g.drawRect(border.x, border.y, border.width, border.height);
      }
   }

   /**
    * Draws the current hint in a black box in mid-screen with a SKIP label. Text is centred
    * assuming 4.5 pixels per character: 13 characters give (240 - 58) / 2 = 91 before the fixed
    * shifts.
    */
   private void drawHint(Graphics g) {
      Bounds box = new Bounds();
      Bounds panel = new Bounds();
      panel.set(0, 135, 240, 50);
      g.setColor(0);
      g.fillRect(panel.x, panel.y, panel.width, panel.height);
      box.x = 0;
      box.y = 135;
      box.width = 240;
      box.height = 50;
      // Hint 0 states the kill target and the level's goal; there is no goal line for the last
      // level.
      if(this.hintIndex == 0) {
         System.out.println("hint 0");
         this.canvas.drawText(g, "Kill " + GameMidlet.killTarget + " " + this.tutorialLines[this.hintIndex],
               (240
               - (GameMidlet.killTarget + " " + this.tutorialLines[this.hintIndex]).length() * 9 / 2)
               / 2 - 8 - 28, panel.y + (panel.height - 7) / 2 - 14, (byte)0);
         this.canvas.drawText(g, "and finish the level:", (240 - 21 * 9 / 2) / 2 - 5 + 3 - 22, panel.y + (panel.height - 7) / 2,
               (byte)0);
         if(GameMidlet.gameLevel == 0) {
            this.canvas.drawText(g, "Destroy Rocks", (240 - 13 * 9 / 2) / 2 + 3 - 20, panel.y + (panel.height - 7) / 2 + 14,
                  (byte)0);
         } else if(GameMidlet.gameLevel == 1) {
            this.canvas.drawText(g, "Destroy Fireballs", (240 - 17 * 9 / 2) / 2 + 3 - 20, panel.y + (panel.height - 7) / 2 + 14,
                  (byte)0);
         } else if(GameMidlet.gameLevel == 2) {
            this.canvas.drawText(g, "Kill Rakshasas", (240 - 14 * 9 / 2) / 2 + 3 - 20, panel.y + (panel.height - 7) / 2 + 14,
                  (byte)0);
         } else if(GameMidlet.gameLevel == 3) {
            this.canvas.drawText(g, "Destroy Rahu ketu", (240 - 15 * 9 / 2) / 2 + 3 - 20, panel.y + (panel.height - 7) / 2 + 14,
                  (byte)0);
         }
      } else {
         // Hints 4 and 1 each show two lines, their own and the next entry of tutorialLines.
         if(this.hintIndex == 4) {
            System.out.println("hint 4");
            this.canvas.drawText(g, this.tutorialLines[this.hintIndex], (240 - this.tutorialLines[this.hintIndex].length() * 9 / 2) / 2 - 20 - 5, panel.y + (panel.height - 10) / 2 - 8,
                  (byte)0);
            this.canvas.drawText(g, this.tutorialLines[this.hintIndex + 1], (240 - this.tutorialLines[this.hintIndex + 1].length() * 9 / 2) / 2 - 20 - 8, panel.y + (panel.height - 10) / 2 + 8,
                  (byte)0);
         }

         if(this.hintIndex == 3) {
            System.out.println("hint 3");
            this.canvas.drawText(g, this.tutorialLines[this.hintIndex], (240 - this.tutorialLines[this.hintIndex].length() * 9 / 2) / 2 - 18, panel.y + (panel.height - 7) / 2, (byte)0);
         }

         if(this.hintIndex == 6) {
            System.out.println("hint 6");
            this.canvas.drawText(g, this.tutorialLines[this.hintIndex], (240 - this.tutorialLines[this.hintIndex].length() * 9 / 2) / 2 - 8, panel.y + (panel.height - 7) / 2, (byte)0);
         }

         if(this.hintIndex == 7) {
            System.out.println("hint 7");
            this.canvas.drawText(g, this.tutorialLines[this.hintIndex], (240 - this.tutorialLines[this.hintIndex].length() * 9 / 2) / 2 - 40, panel.y + (panel.height - 7) / 2, (byte)0);
         }

         if(this.hintIndex == 1) {
            System.out.println("hint1");
            this.canvas.drawText(g, this.tutorialLines[this.hintIndex], (240 - this.tutorialLines[this.hintIndex].length() * 9 / 2) / 2 - 36, panel.y + (panel.height - 7) / 2 - 8, (byte)0);
            this.canvas.drawText(g, this.tutorialLines[this.hintIndex + 1], (240 - this.tutorialLines[this.hintIndex + 1].length() * 9 / 2) / 2 - 18, panel.y + (panel.height - 7) / 2 + 8,
                  (byte)0);
         }
      }

      g.setColor(0);
      g.fillRect(0, 305, 240, 15);
      this.canvas.drawText(g, "SKIP", 3, 307, (byte)2);
   }

   /**
    * Shows at most one hint per call, in priority order, blocking input for 10 frames. On level 0,
    * hint 3 waits for an active enemy and hint 4 for an active pickup; until then they return
    * early, so later hints wait too. Hint 6 needs kills exactly equal to the target.
    */
   private void checkHints() {
      if(!this.hint0Shown) {
         this.hintIndex = 0;
         this.hintVisible = true;
         this.hint0Shown = true;
         this.inputDelay = 10;
         return;
      }

      if(GameMidlet.gameLevel == 0 && !this.hint1Shown && this.backgrounds[2].bgLeft.height - (this.hero[0].posY + SpriteLoader.groups[1][this.hero[0].state].frames[this.hero[0].frame].height) <= 30) {
         this.hintIndex = 1;
         this.hintVisible = true;
         this.hint1Shown = true;
         this.inputDelay = 10;
         return;
      }

      if(GameMidlet.gameLevel == 0 && !this.hint3Shown) {
         for(int i = 0; i < 25; ++i) {
            if(this.enemies[i].active) {
               this.hintIndex = 3;
               this.hintVisible = true;
               this.hint3Shown = true;
               this.inputDelay = 10;
               return;
            }
         }
         return;
      }

      if(!this.hint6Shown && this.hero[0].kills == GameMidlet.killTarget) {
         this.hintIndex = 6;
         this.hintVisible = true;
         this.hint6Shown = true;
         this.inputDelay = 10;
         return;
      }

      if(!this.hint4Shown) {
         for(int i = 0; i <= 0; ++i) {
            if(this.projectiles[0].active) {
               this.hintIndex = 4;
               this.hintVisible = true;
               this.hint4Shown = true;
               this.inputDelay = 10;
               return;
            }
         }
         return;
      }

      if(!this.hint7Shown && GameMidlet.gameLevel == 4) {
         this.hintIndex = 7;
         this.hintVisible = true;
         this.hint7Shown = true;
         this.inputDelay = 10;
      }
   }

   // Reads '\n'-separated lines until a line that starts with '#'.
   private void loadTextFile(String path, String[] lines) {
      int lineNo = 0;
      int index = 0;
      ++lineNo;
      // A missing resource gives a null stream, and the read below throws into the alert path.
      InputStream in = getClass().getResourceAsStream("/" + path);
      ++lineNo;
      try {
         ++lineNo;
         int read = in.read();
         // A line starting with '#' ends reading; a '#' elsewhere stays in the text. Characters
         // are read one byte at a time, and a '\r' before '\n' stays in the line.
         while((char)read != '#') {
            lines[index] = "";
            for(; (char)read != '\n'; read = in.read()) {
               lines[index] = lines[index] + (char)read;
            }

            read = in.read();
            ++index;
            ++lineNo;
         }

         in.close();
      } catch (Exception e) {
         // The first failure shows an alert with the path and line counter; alertBox is then
         // cleared, so later failures show nothing.
         if(this.canvas.alertBox != null) {
            this.canvas.alertBox.setString("exception = " + e + path + "line no" + lineNo);
            Display.getDisplay(this.canvas.midlet).setCurrent(this.canvas.alertBox, this.canvas);
            this.canvas.alertBox = null;
         }
      }

      System.gc();
   }

   // Splits the text into lines fitting the text box; each entry of canvas.lineRanges is "start,length".
   private void layoutText(String text, Font font, int width, int height, int padding, String label, boolean unused) {
      // Lays out on the canvas with a fixed text width of 240, using the given height; the width
      // argument is not read. The text's final character is replaced by '#', which ends wrapping
      // and is left out of the last range.
      this.canvas.resetTextState();
      this.canvas.textChars = new char[text.toCharArray().length + 2];
      this.canvas.textChars = text.toCharArray();
      this.canvas.textChars[this.canvas.textChars.length - 1] = '#';
      this.canvas.textFont = font;
      this.canvas.lineHeight = (short)(this.canvas.textFont.getHeight() + 1);
      Font labelFont = this.canvas.titleFont = font;
      short fontHeight = (short)font.getHeight();
      this.canvas.titleText = label;
      short labelWidth = 0;
      this.canvas.headerHeight = 0;
      // A non-empty label such as " " reserves a header one font height plus 2 high.
      if(this.canvas.titleText != "") {
         this.canvas.headerHeight = (short)(fontHeight + 2);
         labelWidth = (short)(labelFont.stringWidth(this.canvas.titleText) + (this.canvas.textPadding << 1));
      } else {
         this.canvas.headerHeight = 0;
      }

      this.canvas.textWidth = 240;
      this.canvas.textBoxHeight = height;
      this.canvas.usePageMultiplier = false;
      this.canvas.textPadding = 5;
      // The box is at least four 'W' widths plus padding wide and one line plus padding and header
      // high.
      if(this.canvas.textWidth < (this.canvas.textFont.charWidth('W') << 2) + (this.canvas.textPadding << 1)) {
         this.canvas.textWidth = (this.canvas.textFont.charWidth('W') << 2) + (this.canvas.textPadding << 1);
      }

      if(this.canvas.textBoxHeight < this.canvas.lineHeight + (this.canvas.textPadding << 1) + this.canvas.headerHeight) {
         this.canvas.textBoxHeight = this.canvas.lineHeight + (this.canvas.textPadding << 1) + this.canvas.headerHeight;
      }

      if(this.canvas.textWidth <= labelWidth) {
         this.canvas.textWidth = labelWidth;
      }

      int page = 1;
      int length = this.canvas.textChars.length;
      this.canvas.textAreaWidth = this.canvas.textWidth - (this.canvas.textPadding << 1);
      this.canvas.textAreaHeight = this.canvas.textBoxHeight - (this.canvas.textPadding << 1) - this.canvas.headerHeight;
      // Lines per page: a 150-pixel box with padding 5, a 16-pixel header and 15-pixel lines gives
      // (150 - 10 - 16) / 15 = 8.
      this.canvas.linesPerPage = this.canvas.textAreaHeight / this.canvas.lineHeight;
      int lineStart = 0;
      int lineWidth = 0;
      int currentPage = 1;
      int linesOnPage = 0;
      this.canvas.lineRanges = new Vector<>(1);
      for(int i = 0; i < length; ++i) {
         // '|' forces a line break and is not drawn.
         if(this.canvas.textChars[i] != '|') {
            lineWidth += this.canvas.textFont.charWidth(this.canvas.textChars[i]);
         }

         if(this.canvas.textChars[i] == '|') {
            if(currentPage == page) {
               this.canvas.lineRanges.addElement(lineStart + "," + (i - lineStart));
               ++linesOnPage;
            } else {
               ++currentPage;
            }

            lineStart = i + 1;
            ++i;
            lineWidth = 0;
         } else if(lineWidth > this.canvas.textAreaWidth) {
            if(this.canvas.textChars[i] != ' ' && this.canvas.textChars[i] != '#') {
               short wordWidth = (short)this.canvas.textFont.charWidth(this.canvas.textChars[i]);
               int wrapStart = i;
               for(; this.canvas.textChars[i] != ' ' && wordWidth < this.canvas.textAreaWidth; wordWidth += this.canvas.textFont.charWidth(this.canvas.textChars[i])) {
                  this.canvas.textFont.charWidth(this.canvas.textChars[i - 1]);
                  this.canvas.textFont.charWidth(this.canvas.textChars[i]);
                  if(i > 0) {
                     --i;
                  }
               }

               if(wordWidth >= this.canvas.textAreaWidth) {
                  i = wrapStart;
                  if(wrapStart > 1 && this.canvas.textChars[i - 2] != ' ') {
                     this.canvas.textFont.charWidth(this.canvas.textChars[i - 2]);
                     this.canvas.textFont.charWidth(this.canvas.textChars[i - 1]);
                     this.canvas.textFont.charWidth(this.canvas.textChars[i]);
                     if(i > 1) {
                        i -= 2;
                     }
                  }
               }
            }

            int lineLength = i - lineStart;
            if(currentPage == page) {
               this.canvas.lineRanges.addElement(lineStart + "," + lineLength);
               ++linesOnPage;
            } else {
               ++currentPage;
            }

            lineStart = i;
            lineWidth = 0;
            if(i > 0) {
               --i;
            }

            this.canvas.textFont.charWidth(this.canvas.textChars[i]);
         }

         if(linesOnPage == this.canvas.linesPerPage) {
            ++page;
            ++currentPage;
            linesOnPage = 0;
         }
      }

      // The text after the last break becomes the final range, without the '#'.
      if(currentPage == page) {
         this.canvas.lineRanges.addElement(lineStart + "," + (length - lineStart - 1));
      }

      // Starts at canvas.pageNumber and sets lastPage when every line fits.
      this.canvas.firstLineIndex = 0;
      if(this.canvas.usePageMultiplier) {
         this.canvas.firstLineIndex = (this.canvas.pageNumber - 1) * this.canvas.linesPerPage;
      } else {
         this.canvas.firstLineIndex = this.canvas.pageNumber - 1;
      }

      if(this.canvas.firstLineIndex + this.canvas.linesPerPage > this.canvas.lineRanges.size() - 1) {
         this.canvas.lastPage = true;
         return;
      }

      this.canvas.lastPage = false;
   }

   /**
    * Clears the text box sizes and returns paging to page 1, so the next layoutText starts from
    * the top.
    */
   private void resetTextLayout() {
      this.canvas.textWidth = 0;
      this.canvas.textBoxHeight = 0;
      this.canvas.textAreaWidth = 0;
      this.canvas.textAreaHeight = 0;
      this.canvas.textPadding = 0;
      this.canvas.pageNumber = 1;
      this.canvas.firstLineIndex = 0;
      this.canvas.usePageMultiplier = false;
      this.canvas.lastPage = false;
   }
}
