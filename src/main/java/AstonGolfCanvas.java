import com.bsg.siemens.BSCanvas;
import com.siemens.mp.color_game.Sprite;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AstonGolfCanvas extends BSCanvas
{
    private boolean scaleLeft = true;           //to determine which side of the screen the power guage is drawn on
    private boolean powerUp = true;             //is power going up or down?

    private boolean dispStats = false;          //display the stats panel
    private boolean highScoreNow = false;       //tentative high score for the current game

    private byte[][] courseData;

    private int course;                         //current course number
    private int numCourseSlices;                //number of slices in the current course
    private int par;                            //the current course par
    private int tilesX;                         //width of the course in tiles
    private int tilesY;                         //height of the course in tiles
    private int prevTileX;                      //previous x tile for working out when you've landed on a new tile this update
    private int prevTileY;                      //previous y tile for working out when you've landed on a new tile this update
    private int viewY = 0;                      //the centre position of the view
    private int power = 0;                      //power of the swing
    private int windDir = 0;                    //direction of the wind (0 to 8)
    private int windStr = 0;                    //strength of the wind (0 to MAX_WIND)
    private int status = 0;                     //one of: AIMING, SWINGING, FLYING, BOUNCING, ROLLING, HOLED
    private int angle = 0;                      //the angle that the ball is being aimed at
    private int keyHeld = 0;                    //the movement key that is pressed (if any)
    private int heightLevel = 0;                //if the ball is in the air, its height level is 1 or more, otherwise 0

    private int currentClub;                    //the id of the club currently in use
    private int currentTerrain;                 //the current terrain that the ball is on

    private static final int SCALE = 5;         //each square/tile in the game is SCALE x SCALE
    private static final int DRAW_SCALE = 5;    //each square in a course data layer is DRAW_SCALE x DRAW_SCALE

    private static final int MAX_WIND = 8;      //the maximum wind strength

    private static final int AIMING = 0;        //stages of the game
    private static final int SWINGING = 1;
    private static final int FLYING = 2;
    private static final int BOUNCING = 3;
    private static final int ROLLING = 4;
    private static final int HOLED = 5;

    private static final int GREEN = 0;         //each terrain is one of these....
    private static final int FAIRWAY = 1;
    private static final int ROUGH = 2;
    private static final int BUNKER = 3;
    private static final int TREES = 4;

    private static final int REFRESH_RATE = 20;   //divisor applied to the velocities on each update

    private static final int RIDGEHEIGHT = 5;   //height of a ridge
    private static final int TREEHEIGHT = 10;

    /**
     * Percentages of speed kept after the first bounce, chosen by terrain. Index 0 is not read
     * here.
     */
    private int bounceConsts[] = {20,18,10,2,6};

    private int scores[][]; //holds the strokes and the distance travelled for each course (0 holds the totals)
    public int highScores[][] = new int[10][2];    //high scores for each course

    /**
     * Columns: icon frame, label number (0 hides it), max power (only read for the putter), loft
     * in degrees, and power scale.
     */
    private int[][] clubs = { //holds the id for its icon{w=0,i=1,s=2,p=3}, the club number, the max power and the angle and power scales for each club
                             { 0 , 1 , 280 ,  8 , 100 },
                             { 0 , 3 , 208 , 12 ,  70 },
                             { 1 , 3 , 192 , 19 ,  55 },
                             { 1 , 4 , 170 , 23 ,  48 },
                             { 1 , 5 , 150 , 26 ,  43 },
                             { 1 , 7 , 130 , 37 ,  36 },
                             { 1 , 9 , 110 , 45 ,  32 },
                             { 2 , 0 ,  60 , 60 ,  25 },
                             { 3 , 0 ,  35 ,  0 ,   0 }
                            };

    /**
     * This is -9.81 in MathFP form.
     */
    private static final long gConstant = MathFP.toFP(-981L)/100; //the acceleration of the earth

    private long ballX, ballY, ballZ;   //the x,y position of the ball in pixels, z height in pixels
    private long holeX,holeY;           //the position of the hole
    private long prevX, prevY;          //the position of the ball when the last stroke was played

    private long dX, dY, dZ;               //the movement vectors in x, y and z axis.
    private long angleRad  = 0;            //angle in radians

    public String courseName; //the name of the current course
    public String courseText; //additional text on the course

    public static Command ready = new Command("", Command.SCREEN, 0);     //fired once a course has been loaded
    public static Command showScore = new Command("", Command.SCREEN, 0); //this fires the command to allow the score to be displayed    

    private Image terrainImages;

    private Image windImages;

    private Image clubImages;

    private Image option;
    private Image scale;
    private Image stats;
    private Image statusBar;
    private Image backBuffer;   //the double buffer

    private Sprite balls;       //the ball sprite, one frame per height level

    private Image courseImages[];      //arrays of images of all the slices of the course
    private Graphics backG;    //just a link to backbuffer.getGraphics for performance

    private Font S_FONT = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font M_FONT = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private Font L_FONT = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    private Timer timer = null;

    private Melody wonMelody;
    private Melody deadMelody;
    private Melody topscoreMelody;
    
    public AstonGolfCanvas()
    {
        try
        {
            terrainImages = Image.createImage("/terrain.png");
            
            windImages = Image.createImage("/arrows.png");
            
            balls = new Sprite(Image.createImage("/balls.png"), 9, 9);

            clubImages = Image.createImage("/clubs.png");

            option = Image.createImage("/option.png");

            scale = Image.createImage("/scale.png");

            stats = Image.createImage("/stats.png");

            // This is the 10 px band that the view clamping and the power scale reserve at the
            // bottom.
            statusBar = Image.createImage(getWidth(), 10);

            backBuffer = Image.createImage(getWidth(), getHeight());

            backG = backBuffer.getGraphics();

            MelodyComposer composer = new MelodyComposer();
            composer.setBPM(120);
            composer.appendNote(24,4); //C4/32d
            composer.appendNote(26,4); //D
            composer.appendNote(28,4); //E
            composer.appendNote(29,4); //F
            composer.appendNote(31,4); //G
            wonMelody = composer.getMelody();
            composer.resetMelody();

            composer.setBPM(120);
            composer.appendNote(31,4);
            composer.appendNote(29,4);
            composer.appendNote(28,4);
            composer.appendNote(26,4);
            composer.appendNote(24,4);
            deadMelody = composer.getMelody();
            composer.resetMelody();

            composer.setBPM(120);
            composer.appendNote(24,4);  //C4/32d
            composer.appendNote(28,4);  //E
            composer.appendNote(31,4);  //G
            composer.appendNote(36,11); //C
            composer.appendNote(29,11); //F
            composer.appendNote(36,3);  //C
            topscoreMelody = composer.getMelody();
        }
        catch (Exception ex) {}
    }

    public void showNotify()
    {
        if ( ! paused )
        {
            if( timer != null ) timer.cancel();
            timer = new Timer();
            // Any earlier timer is cancelled first so that only one tick runs, every 100 ms.
            timer.schedule(new TickTask(this),0,100);
        }
    }

    public void hideNotify()
    {
        if ( timer != null )
        {
            timer.cancel();
        }
        timer = null;
    }

    protected void paint(Graphics g)
    {
        int top;            //top of the view
        int width = getWidth();
        int height = getHeight();

        Graphics backG = this.backG;

        /*
         * a movement key is held so scroll the view or turn the aimer accordingly
         */

        if ( keyHeld != 0 )
        {
            int gameAction = getGameAction ( keyHeld );
            if ( gameAction == UP || keyHeld == KEY_NUM2 )
            {
                viewY -= 7;
            }
            else if ( gameAction == DOWN || keyHeld == KEY_NUM8 )
            {
                viewY += 7;
            }
            else if ( gameAction == LEFT || keyHeld == KEY_NUM4 )
            {
                angle += 3;
            }
            else if ( gameAction == RIGHT || keyHeld == KEY_NUM6 )
            {
                angle -= 3;
            }
            while (angle < 0) angle += 360;
            if (angle > 360) angle -= 360;
            angleRad = angle * MathFP.PI / 180;
        }

        /*******************************************************************************************
         *  if we're not hitting, we need to move the ball along it's path as it calculates
         *******************************************************************************************/

        boolean tileChanged = false;    //did we move to a new tile this update?

        if ( status > SWINGING )
        {
            /*
             * did the ball change tile this update?
             */
            int tileX = (int)MathFP.toLong(ballX) / SCALE;
            int tileY = (int)MathFP.toLong(ballY) / SCALE;

            if ( prevTileX != tileX || prevTileY != tileY )
            {
                tileChanged = true;
                prevTileX = tileX;
                prevTileY = tileY;
            }

            /*
             * high up trees are hit differently
             */
            if (status == ROLLING && ( courseData[tileX][tileY] <= TREES || courseData[tileX][tileY] == 9 ))
            {
                /*
                 * stop travelling in the x and y direction (or slow right down in a tree)
                 */

                int maxStop = 15;

                if (courseData[tileX][tileY] < TREES)
                {
                    maxStop = 30;
                }

                // Rolling loses a fixed speed each tick, maxStop/20, while keeping its direction:
                // 30 gives 1.5 units per tick and 15 gives 0.75. Below that speed it stops dead.
                long stopRadius = MathFP.toFP(1) * maxStop / REFRESH_RATE;

                long dist = distBetween(0,0,dX,dY);

                if (dist <= stopRadius)
                {
                    dX = 0;
                    dY = 0;
                }
                else
                {
                    dX = dX * ( dist - stopRadius ) / dist;
                    dY = dY * ( dist - stopRadius ) / dist;
                }
            }

            /*
             * on the bounce
             */
            if(status == BOUNCING)
            {
                // Gravity per tick is -9.81/20, about -0.49.
                dZ += ( gConstant / REFRESH_RATE );

                if(dZ <=0 && ballZ <= 0 )
                {
                    bip();
                    vibrate( 50 , 100 );
                    // BOUNCING becomes ROLLING.
                    status ++;
                    dZ = 0;
                    ballZ = 0;
                }
            }

            /*
             * for the first bounce ( that we bounce upwards )
             */
            if ( status == FLYING )
            {
                /*
                 * incrementing velocity in the z axis
                 * v(z) = -gt
                 */
                dZ += ( gConstant / REFRESH_RATE );

                if( dZ <= 0 && ballZ <= 0 )
                {
                    /*
                     * make it bounce - apply a bounce constant.
                     * This goes through a percentage table depending
                     * onwhat it's bouncing on */
                    bip();
                    vibrate( 50 , 50 );

                    status++;

                    //reverse direction
                    dZ = -dZ;
                    
                    ballZ = 0;
                    byte terrain = courseData[(int)MathFP.toLong(ballX)/SCALE][ (int)MathFP.toLong(ballY)/SCALE ];

                    int factor = 0;
                    if (terrain == 0)
                    {
                        factor = bounceConsts[2];
                    }
                    else if (terrain == 1)
                    {
                        factor = bounceConsts[3];
                    }
                    /*
                     * lose a lot of energy on bunker term
                     */
                    else if (terrain == 3)
                    {
                        factor = bounceConsts[4];
                    }
                    else if (terrain > 3)
                    {
                        factor = bounceConsts[1];
                    }

                    // The factor is a percentage of speed kept on all three axes. Factor 10 keeps
                    // a tenth. Terrain 2 leaves the factor at 0, which kills all motion.
                    dZ = dZ * factor / 100;
                    dX = dX * factor / 100;
                    dY = dY * factor / 100;
                }
            }

            if ( status == FLYING || status == BOUNCING )
            {
                // windDir is a 3x3 grid: dir/3-1 is the y sign and dir%3-1 is the x sign, so
                // direction 4 is calm. Example: direction 2 with strength 5 adds 5*20/1000 = 0.1
                // to dX and subtracts 0.1 from dY every tick.
                dY += MathFP.toFP( ( windDir / 3 - 1 ) * windStr ) * REFRESH_RATE / 1000;
                dX += MathFP.toFP( ( windDir % 3 - 1) * windStr ) * REFRESH_RATE / 1000;
                /*
                 * an effect for when you bounce into a new tile
                 * is anyone bounced off trees?
                 */
                if (tileChanged && courseData[tileX][tileY] == 3 && ballZ < MathFP.toFP(TREEHEIGHT) )
                {
                    int hitTree = getRandom(100);

                    //bounce and vibrate 40% of the time
                    if (hitTree > 59)
                    {
                        bip();
                        vibrate( 50, 50);
                    }

                    // hitTree 0..59 does nothing, 60..79 randomly scales the speed, 80..94 sends
                    // the ball off in a random direction, and 95 and above drops it straight down.
                    if (hitTree >= 60)
                    {
                        //full soft landing
                        if (hitTree < 80)
                        {
                            dX = dX * getRandom(100) / 100;
                            dY = dY * getRandom(100) / 100;
                        }
                        //total change of direction, no soft landing
                        else if(hitTree < 95)
                        {
                            long speed = (MathFP.sqrt( MathFP.mul( dX , dX ) + MathFP.mul( dY , dY ) )) * getRandom(100) / 100;
                            // This is a random heading in radians over the full circle.
                            long heading = MathFP.PI * getRandom(360) / 180; //PI / 180 = conversion factor

                            dX = MathFP.mul( speed, MathFP.sin( heading ) );
                            dY = MathFP.mul( speed, MathFP.cos( heading ) );
                            // Any upward speed is removed first, then the fall is doubled.
                            if( dZ > 0 ) dZ = 0;
                            dZ = dZ * 2;                    
                        }
                        //stop dead and drop
                        else
                        {
                            if( dZ > 0 ) dZ = 0;
                            dZ = dZ * 2;
                            dY = 0;
                            dX = 0;
                        }
                    }
                }
            }

            if ( ( status == FLYING || status == BOUNCING ) && courseData[tileX][tileY] > TREES && courseData[tileX][tileY] < 9)
            {
                //land on a ridge
                byte terrain = courseData[tileX][tileY];
                long edgeDist;

                if (terrain == 6 ) //t
                {
                    // Ridge surface height rises linearly from 0 to RIDGEHEIGHT across the tile.
                    // Terrain 6 is higher toward larger y, so a ball 2.5 units into the tile meets
                    // a surface at height 2.5.
                    edgeDist = (ballY - MathFP.toFP(tileY * SCALE)) * RIDGEHEIGHT / DRAW_SCALE;
                }
                else if (terrain == 5 ) //b
                {
                    edgeDist = ((MathFP.toFP(( tileY + 1 ) * SCALE)) - ballY) * RIDGEHEIGHT / DRAW_SCALE;
                }
                else if (terrain == 8 ) //r
                {
                    edgeDist = ((MathFP.toFP(( tileX + 1) * SCALE)  ) - ballX) * RIDGEHEIGHT / DRAW_SCALE;
                }
                else //l
                {
                    edgeDist = (ballX - MathFP.toFP(tileX * SCALE)) * RIDGEHEIGHT / DRAW_SCALE;
                }

                // The ball lands once it is at or below the slope surface, and it is snapped onto
                // it.
                if (ballZ <= edgeDist)
                {
                    dZ = 0;
                    ballZ = edgeDist;
                    bip();
                    vibrate( 50,50 );
                    status = ROLLING;

                    // Each push points downhill for its ridge type, so terrain 5 pushes +y and
                    // terrain 7 pushes -x.
                    if (terrain == 5)
                    {
                        dY = MathFP.toFP(1);
                    }
                    else if (terrain == 6)
                    {
                        dY = -MathFP.toFP(1);
                    }
                    else if (terrain == 7)
                    {
                        dX = -MathFP.toFP(1);
                    }
                    else
                    {
                        dX = MathFP.toFP(1);
                    }
                }
            }

            /*
             * if we're on the ridge
             */
            if ( status == ROLLING && courseData[tileX][tileY] > TREES && courseData[tileX][tileY] < 9)
            {
                //roll down the ridge
                byte terrain = courseData[tileX][tileY];
                if (terrain == 6 ) //t
                {
                    // While rolling on a ridge the height follows the slope, and speed grows by 1
                    // downhill every tick. The friction and stop checks skip ridge tiles.
                    ballZ = (ballY - MathFP.toFP(tileY * SCALE)) * RIDGEHEIGHT / DRAW_SCALE;
                }
                else if (terrain == 5 ) //b
                {
                    ballZ = ((MathFP.toFP(( tileY + 1 ) * SCALE)) - ballY) * RIDGEHEIGHT / DRAW_SCALE;
                }
                else if (terrain == 8 ) //r
                {
                    ballZ = ((MathFP.toFP(( tileX + 1) * SCALE)  ) - ballX) * RIDGEHEIGHT / DRAW_SCALE;
                }
                else //l
                {
                    ballZ = (ballX - MathFP.toFP(tileX * SCALE)) * RIDGEHEIGHT / DRAW_SCALE;
                }

                if (terrain == 5 ) //bottom
                {
                    dY += MathFP.toFP(1);
                }
                else if (terrain == 6 )
                {
                    dY += -MathFP.toFP(1);
                }
                else if (terrain == 7 )
                {
                    dX += -MathFP.toFP(1);
                }
                else
                {
                    dX += MathFP.toFP(1);
                }
            }

            // Velocities are per second divided by REFRESH_RATE, applied once for each 100 ms
            // tick.
            ballX += dX / REFRESH_RATE;
            ballY += dY / REFRESH_RATE;
            ballZ += dZ / REFRESH_RATE;

            /*
             * set the level that the ball should be highlighted at, so it pops up the appropriate level
             */
            int ballHeight = (int)MathFP.toLong(ballZ);

            if (ballHeight < 0) ballHeight = 0;
            if (ballHeight == 0)
            {
                heightLevel = 0;
            }
            else
            {
                // This is the sprite frame: height 1..6 gives 1 and 7..13 gives 2.
                heightLevel = ( ballHeight / 7 ) + 1;
            }


            /*
             * this checks whether you've gone into the fence(or out of the course & into the blue)
             */
            int x = (int)MathFP.toLong(ballX);
            int y = (int)MathFP.toLong(ballY);
            // The bounds tests come before the tile lookup so that the || short-circuit keeps the
            // index in range. Going out, or resting on tile value 2, returns the ball to where the
            // stroke started, and the stroke still counts.
            if (x < 0 || y < 0 || y >= tilesY * SCALE || x >= getWidth() - 1 ||
               x >= tilesX*SCALE || ( ballZ <=0 && courseData[(int)MathFP.toLong(ballX) / SCALE][ (int)MathFP.toLong(ballY)/SCALE ] == 2 ) )
            {
                ballX = prevX;
                ballY = prevY;
                /*
                 * keep the aim angle
                 */
                reset(false);
            }

            viewY = (int)MathFP.toLong(ballY);
        }

        /*
         * this checks whether you've holed out
         */
        if ( MathFP.toLong( distBetween(holeX, holeY, ballX, ballY) ) < 3 &&
           ballZ <= 0 && status != HOLED &&
           ( MathFP.sqrt( MathFP.mul( dX , dX ) + MathFP.mul( dY , dY ) ) ) <= MathFP.toFP(100) )
        {
            /*
             * add the length of this final stroke on to the distance moved
             * and overall score
             */
            scores[0][1] += (int)MathFP.toLong(distBetween(prevX, prevY, ballX, ballY));
            scores[course][1] += (int)MathFP.toLong(distBetween(prevX, prevY, ballX, ballY));

            // Stopping the ticks freezes play until a key press moves on to the next course.
            timer.cancel();
            timer = null;

            if ( scores[course][0] > 0 )
            {
                playSound(deadMelody);
            }
            else if ( scores[course][0] < 0 )
            {
                playSound(topscoreMelody);
            }
            else
            {
                playSound(wonMelody);
            }

            status = HOLED;
            dispStats = true;
        }

        /*
         * this handles the stopping of the ball after it's rolling
         */
        if ( status == ROLLING && ( courseData[prevTileX][prevTileY] <= TREES || courseData[prevTileX][prevTileY] == 9 ) &&
             dX < MathFP.toFP(1) && dX > MathFP.toFP(-1) && dY < MathFP.toFP(1) && dY > MathFP.toFP(-1) )
        {
            //add the length of this final stroke on to the distance moved
            //and overall score
            scores[0][1] += (int)MathFP.toLong(distBetween(prevX, prevY, ballX, ballY));
            scores[course][1] += (int)MathFP.toLong(distBetween(prevX, prevY, ballX, ballY));
            reset(false);
            byte terrain = courseData[(int)MathFP.toLong(ballX)/SCALE][ (int)MathFP.toLong(ballY)/SCALE ];
            if (terrain == 0)
            {
                currentTerrain = ROUGH;
            }
            else if (terrain == 1)
            {
                currentTerrain = BUNKER;
            }
            else if (terrain == 3)
            {
                currentTerrain = TREES;
            }
            else if (terrain > 3)
            {
                currentTerrain = FAIRWAY;
            }
            // A new wind is drawn for every stroke.
            genWind();
            buildStatusBar();
        }

        // The view is clamped so its top stays at 0 or more and its bottom may pass the course by
        // 2*RIDGEHEIGHT. With height 160 and a 300 px course, viewY runs from 80 to 229.
        if ( viewY < height / 2 ) viewY = height / 2;
        if ( viewY >= tilesY * SCALE - height / 2 + RIDGEHEIGHT * 2 ) viewY = tilesY * SCALE - height / 2 - 1 + RIDGEHEIGHT * 2;
        top = viewY - height / 2;

		/*
         * draw all visible course slices
         */
        for ( int i = top / courseImages[0].getHeight() ; i < numCourseSlices && i * courseImages[0].getHeight() < top + height; i++ )
        {
            backG.drawImage( courseImages[i] , 0 , ( i*courseImages[0].getHeight() ) - top , 0 );
        }

        /*
         * draw an aimer, if necessary.
         */

        if ( status == AIMING )
        {
            // The aimer is 20 px long. Angle 0 points toward +y because sin drives x and cos
            // drives y.
            backG.drawLine( (int)MathFP.toLong(ballX) , (int)MathFP.toLong(ballY) - top ,
                            (int)MathFP.toLong(ballX + (20*MathFP.sin( angleRad ) )) , (int)( MathFP.toLong(ballY + (20*MathFP.cos( angleRad ))) - top ) );
        }

        if (status != HOLED)
        {
            balls.setFrame(heightLevel);
            // The 9x9 frame is offset by 4 so that it is centred on the ball.
            balls.setPosition((int)MathFP.toLong(ballX) - 4, (int)MathFP.toLong(ballY) - top - 4 );
            balls.paint(backG);
        }

        /*
         * draw the right edge line and the power scale
         */
        backG.setColor(143 , 143 , 143);
        backG.drawLine( getWidth() - 1 , 0 , getWidth() - 1 , getHeight() - 10 );
        backG.setColor(0,0,0);
        backG.drawImage( scale , ( scaleLeft ? 10 : getWidth() ) , ( getHeight() - 10 ) , Graphics.BOTTOM | Graphics.RIGHT );

        if ( status == SWINGING )
        {
            if ( powerUp )
            {
                power += 4;
            }
            else
            {
                power -= 4;
            }
            

            // Power bounces between 0 and 40 in steps of 4. The equality test needs the step to
            // divide 40 exactly, or power would run past both ends.
            if ( power == 40 || power == 0 )
            {
                powerUp = !powerUp;
            }

            backG.setColor(0);
            backG.fillRect((scaleLeft ? 0 : width - 10) , height - 10 - power , 9 , power);
        }

        backG.drawImage( statusBar , 0 , height , Graphics.BOTTOM | Graphics.LEFT );

        if( dispStats )
        {
            int statsX = width / 2 - ( stats.getWidth() / 2 );
            int statsY = height / 2 - ( stats.getHeight() / 2 );

            backG.drawImage( stats , width / 2 , height / 2 , Graphics.HCENTER | Graphics.VCENTER );

            backG.setFont( S_FONT );

            backG.drawString( ""+par , statsX + 70 , statsY + 9 , Graphics.LEFT | Graphics.BASELINE );

            if( status == HOLED )
            {
                backG.drawString( langT[3] , statsX + 35 , statsY + 28 , Graphics.LEFT | Graphics.BASELINE );
            }
            else
            {
                backG.drawString( ""+MathFP.toLong( distBetween( ballX , ballY , holeX , holeY ) ) , statsX + 35 , statsY + 28 , Graphics.LEFT | Graphics.BASELINE );
            }

            backG.drawString( ""+scores[course][1] , statsX + 35 , statsY + 37 , Graphics.LEFT | Graphics.BASELINE );

            backG.drawString( ""+scores[course][0] , statsX + 35 , statsY + 50 , Graphics.LEFT | Graphics.BASELINE );
        }

        if( paused )
        {
            backG.setColor(0xFFFFFF);
            backG.fillRect( 0 , getHeight() - 10 , getWidth() - option.getWidth() , 10 );
            backG.setFont( S_FONT );
            backG.setColor(0,0,0);
            backG.drawString( langT[4], ( getWidth() - option.getWidth() ) / 2 , getHeight() , Graphics.BOTTOM | Graphics.HCENTER );
        }

        g.drawImage( backBuffer , 0 , 0 , Graphics.LEFT | Graphics.TOP );
    }

    private void buildStatusBar()
    {
        Graphics graphics = statusBar.getGraphics();

        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0,0,getWidth(),getHeight());
        graphics.setColor(0);
        graphics.setClip(0,0,10,10);
        // Each strip image holds 10 px frames. Shifting the strip left by frame*10 puts the wanted
        // frame in the clipped slot. Wind direction 3 draws the strip at -16, so frame 3 covers
        // 14..24.
        graphics.drawImage( terrainImages , -currentTerrain * 10 , 10 , Graphics.BOTTOM | Graphics.LEFT );

        graphics.setClip(14,0,10,10);
        graphics.drawImage( windImages , 14 - ( windDir * 10 ) , 10 , Graphics.BOTTOM | Graphics.LEFT );

        graphics.setClip(34,0,10,10);
        graphics.drawImage( clubImages , 34 - ( clubs[currentClub][0] * 10 ) , 10 , Graphics.BOTTOM | Graphics.LEFT );

        graphics.setClip(0,0,getWidth(),getHeight());

        if (windStr > 0)
        {
            graphics.setFont( S_FONT );
            graphics.drawString( "" + windStr , 10 + 16 , 10 , Graphics.BOTTOM | Graphics.LEFT );
        }

        // Club number 0 hides the label. The wedges and the putter use it.
        if ( clubs[currentClub][1] > 0 )
        {
            graphics.setFont( S_FONT );
            graphics.drawString( "" + clubs[currentClub][1] , 10 + 36 , 10 , Graphics.BOTTOM | Graphics.LEFT );
        }

        graphics.drawImage( option , getWidth() , 0 , Graphics.TOP | Graphics.RIGHT );
    }

    public void keyPressed ( int key )
    {
        // Any key press restarts the tick unless the game is paused.
        showNotify();
        if ( ! dispStats && status == AIMING )
        {
            int gameaction = getGameAction(key);

            keyHeld = 0;

            if (key == -4)
            {
                commandListener.commandAction(DISPLAY_MENU,this);
            }

            else if ( gameaction == BSCanvas.UP || key == KEY_NUM2 )
            {
                keyHeld = key;
            }

            else if ( gameaction == BSCanvas.DOWN || key == KEY_NUM8 )
            {
                keyHeld = key;
            }

            else if ( gameaction == BSCanvas.LEFT || key == KEY_NUM4 )
            {
                keyHeld = key;
            }

            else if ( gameaction == BSCanvas.RIGHT || key == KEY_NUM6 )
            {
                keyHeld = key;
            }

            else if ( gameaction == BSCanvas.FIRE || key == KEY_NUM5 )
            {
                keyHeld = key;
                status = SWINGING;
                viewY = (int)MathFP.toLong(ballY);
            }

            else if ( key == KEY_NUM7 )
            {
                viewY = (int)MathFP.toLong(ballY);
                repaint();
            }

            else if ( key == KEY_NUM9 )
            {
                currentClub++;
                currentClub %= clubs.length;
                buildStatusBar();
                repaint();
            }
            else if ( key == KEY_STAR )
            {
                dispStats = true;
                repaint();
            }

            else if ( key == KEY_POUND )
            {
                scaleLeft = !scaleLeft;
                repaint();
            }

        }
        else if( status != HOLED )
        {
            dispStats = false;
            repaint();
        }
        else if ( status == HOLED )
        {
            course++;
            commandListener.commandAction(LEVEL_ENDED,this);
        }
    }

    /*
     * General method for the distance between two vectors
     */
    private long distBetween(long x1, long y1, long x2, long y2)
    {
        long dx = x1 - x2;
        long dy = y1 - y2;

        return MathFP.sqrt( MathFP.mul( dx , dx ) + MathFP.mul( dy , dy ) );
    }

    private void genWind()
    {
        windDir = getRandom(9);
        windStr = getRandom(MAX_WIND);
        // Calm is kept as direction 4 with strength 0 together. That way the arrow frame and the
        // hidden strength number agree, and the drift above is zero.
        if (windDir == 4 || windStr == 0)
        {
            windDir = 4;
            windStr = 0;
        }
    }

    public void keyReleased(int key)
    {
        if ( status == SWINGING )
        {
            // Releasing at zero power cancels the swing, and no stroke is counted.
            if( power == 0 )
            {
                status = AIMING;
            }
            /*
             * just a bit of randomisation in the angle
             *
             */
            else
            {
                byte terrain = courseData[(int)MathFP.toLong(ballX)/SCALE][ (int)MathFP.toLong(ballY)/SCALE ];

                //add some errors, quality is put dependent
                if (terrain == 0)
                {
                    // The aim error depends on the tile under the ball. Terrain 3 uses the widest
                    // draws, terrain above 3 the narrowest, and terrain 2 adds none. Each offset
                    // subtracted centres the sum of the two draws.
                    angle += (getRandom(4) + getRandom(4)) - 3;
                }
                else if (terrain == 1)
                {
                    angle += (getRandom(3) + getRandom(3)) - 2;
                }
                else if (terrain == 3)
                {
                    angle += (getRandom(5) + getRandom(5)) - 4;
                }
                else if (terrain > 3)
                {
                    angle += (getRandom(2) + getRandom(2)) - 1;
                }
                angleRad = angle * MathFP.PI / 180;

                vibrate(50, 50);

                /*
                 * add one to the stroke count
                 */
                bip();
                scores[course][0]++;
                scores[0][0]++;

                prevX = ballX;
                prevY = ballY;
                // SWINGING becomes FLYING. The putter overrides this below.
                status++;

                // This remaps the 0..40 swing power through a square root so that weak swings
                // gain. Power 10 gives sqrt(0.25)*40 = 20, and 40 stays 40.
                power = (int)MathFP.toLong(
                            MathFP.sqrt(MathFP.toFP(power) / 40) * 40);

                /*
                 * putt-putt if it's a putter
                 */

                if(currentClub == clubs.length - 1 )
                {
                    // The putter never leaves the ground. Its speed is max power * power / 42, so
                    // full power gives 35*40/42 = 33. The putter skips FLYING and goes straight to
                    // rolling.
                    power = clubs[currentClub][2] * power / 42;
                    dX = power * MathFP.sin(angleRad);
                    dY = power * MathFP.cos(angleRad);
                    status = ROLLING;
                }
                else
                {
                    // Launch speed is power times the club's power scale divided by 40, split by
                    // the loft angle in degrees: cos goes to ground speed along the aim and sin
                    // goes to dZ. Driver at full power: 40*100/40 = 100 units, about 99 horizontal
                    // and 14 upward at 8 degrees.
                    dX = ( power * clubs[currentClub][4] ) * MathFP.mul( MathFP.sin(angleRad),MathFP.cos(clubs[currentClub][3]*MathFP.PI/180 )  ) / 40;
                    dY = ( power * clubs[currentClub][4] ) * MathFP.mul( MathFP.cos(angleRad),MathFP.cos(clubs[currentClub][3]*MathFP.PI/180 )  ) / 40;
                    dZ = ( power * clubs[currentClub][4] ) * MathFP.sin(clubs[currentClub][3]*MathFP.PI/180 ) / 40;
                }
            }
        }

        keyHeld = 0;
    }

    public void startGame(int level,Gauge gauge)
    {
        course = 1;
        gauge.setValue(15);
        scores = new int[10][2];
        nextLevel(gauge);
    }

    /**
     * The read order must match saveGame exactly: one byte for the course, two longs for the ball
     * position, then ten pairs of ints.
     */
    public void loadGame( byte[] data, Gauge gauge ) throws Exception
    {
        gauge.setValue(10);
        ByteArrayInputStream byteIn = new ByteArrayInputStream( data );
        DataInputStream dataIn =  new DataInputStream( byteIn );
        gauge.setValue(20);
        course = dataIn.readByte();
        scores = new int[10][2];
        // nextLevel must run before the ball position is read, because it overwrites ballX and
        // ballY from the course file. It also subtracts par in the fresh scores array, and the
        // saved rows read below then replace that, since the saved rows already include the par
        // offset.
        nextLevel(gauge);
        ballX = dataIn.readLong();
        ballY = dataIn.readLong();
        viewY = (int)MathFP.toLong(ballY);
        for ( int i = 0 ; i < 10 ; i++ )
        {
            scores[i][0] = dataIn.readInt();
            scores[i][1] = dataIn.readInt();
        }
        dataIn.close();
        byteIn.close();
    }

    public byte[] saveGame(Gauge gauge)
    {
        try
        {
            gauge.setValue(30);
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut =  new DataOutputStream( byteOut );
            // The course is written as a single byte, so only values up to 127 round-trip.
            dataOut.writeByte(course);
            dataOut.writeLong(ballX);
            dataOut.writeLong(ballY);

            gauge.setValue(60);

            for ( int i = 0 ; i < 10 ; i++ )
            {
                dataOut.writeInt(scores[i][0]);
                dataOut.writeInt(scores[i][1]);
            }

            dataOut.close();

            gauge.setValue(90);

            return byteOut.toByteArray();
        }
        catch ( Exception ex ) {}

        // Null is returned when writing fails.
        return null;
    }

    public void nextLevel(Gauge gauge)
    {
        gauge.setValue(30);
        
        // The previous course is released before loading so that both courses are never held in
        // memory at once.
        courseImages = null;
        courseData = null;
        System.gc();

        /***************************************************************************
         * try to load the next course - if it fails, it doesn't exist :: end of game
         ***************************************************************************/
        boolean exitGame = false;

        try
        {
            // Any failure from here on, including a missing course resource, ends in the catch
            // below and is treated as the end of the game.
            InputStream courseStream = getClass().getResourceAsStream("/" + course);
            DataInputStream dataStream = new DataInputStream(courseStream);

            gauge.setValue(40);

            /*
             * read width and height
             * */
            tilesX = dataStream.readInt();
            tilesY = dataStream.readInt();

           //build 2d array of data
            courseData = new byte[tilesX][tilesY];

            /*****************************************
             * load the course byte data (0F format)
             *****************************************/
            boolean high = true;
            // The read value and the high flag carry across loop passes, including from one column
            // into the next, so each file byte fills two consecutive tiles in column-major order.
            byte read = 0;

            // Tiles are stored x-major, as courseData[x][y], and every other lookup indexes them
            // the same way.
            for (int i = 0; i < tilesX ; i++ )
            {
               for ( int j = 0; j < tilesY ; j++)
               {
                   /*
                    * this complicated looking deal is to read the bytes as "half bytes" as the course
                    * data is stored as half of a byte per square, not a byte per square.
                    * */
                   if( high )
                   {
                       high = false;
                       read = dataStream.readByte();
                       // Low nibble first. The shift left by 28 and arithmetic shift right by 28
                       // sign-extend bits 0-3 to -8..7, and adding 16 brings that back to 0..15.
                       // Example: byte 0x9C has low nibble 0xC, which becomes -4 and then 12.
                       courseData[i][j] = (byte)( ( read << 28 ) >> 28 );

                       if (courseData[i][j] < 0)
                       {
                           courseData[i][j] += 16;
                       }
                   }
                   else
                   {
                       high = true;
                       // High nibble of the byte read on the previous tile. A byte with its top
                       // bit set shifts to a negative value, which the check below lifts by 16.
                       // Example: 0x9C is -100, which shifts to -7 and then becomes 9.
                       courseData[i][j] = (byte)( read >> 4 );
                   }

                   if (courseData[i][j] < 0)
                   {
                       courseData[i][j] += 16;
                   }

                   /******************************************************
                    * if we're on the hole, save the hole co-ordinates
                    ******************************************************/
                   if (courseData[i][j] == 9)
                   {
                       // This is the hole centre in pixels: tile i covers i*5..i*5+4, so tile
                       // (3,7) gives (17,37). If several tiles hold 9, the last one read wins.
                       holeX = MathFP.toFP((i * SCALE) + (SCALE / 2));
                       holeY = MathFP.toFP((j * SCALE) + (SCALE / 2));
                   }
               }
            }

            gauge.setValue(50);
            
            /*****************************************
             * load the misc information part of the file
             *****************************************/
            par = dataStream.readByte();
            ballX = MathFP.toFP(dataStream.readInt());
            ballY = MathFP.toFP(dataStream.readInt());
            courseName = dataStream.readUTF();
            courseText = dataStream.readUTF();
            dataStream.close();
            numCourseSlices = 0;

            gauge.setValue(60);
            
            try
            {
                while ( true  )
                {
                    // Slice files are named by the course number followed by the slice index, for
                    // example course 2 slice 3 is "/23.png". Counting stops at the first index
                    // with no resource.
                    InputStream stream = getClass().getResourceAsStream( "/" + course + numCourseSlices + ".png" );
                    if (stream != null)
                    {
                        stream.close();
                        numCourseSlices++;
                    }
                    else
                    {
                        break;
                    }
                }
            }catch (Exception ex) {}

            /*****************************************
             * set the course background image
             *****************************************/
            gauge.setValue(80);
            
            courseImages = new Image[numCourseSlices];

            for( int i = 0 ; i<numCourseSlices ; i++ )
            {
                courseImages[i] = Image.createImage("/" + course + i + ".png");
            }

            gauge.setValue(100);
            
            genWind();
        }
        catch (Exception ex)
        {
            // A record is taken when there is none yet (a zero total) or when the total strokes
            // are not above it. The reference is shared, but startGame and loadGame always
            // allocate a new scores array, so the record keeps this game's values.
            if ( highScores[0][0] == 0 ||
                highScores[0][0] >= scores[0][0] ||
                ( highScores[0][0] == scores[0][0] && highScores[0][1] > scores[0][0] )
               )
            {
                highScoreNow = true;
                highScores = scores;
            }
            exitGame = true;
            commandListener.commandAction(showScore,this);
        }

        if(!exitGame)
        {
            currentClub = 0;
            dispStats = true;
            reset(true);
            buildStatusBar();
            // The stroke count starts at minus par, so a course score is relative to par. With par
            // 4 and 5 strokes it reads 1. The melody choice when holing out depends on the sign of
            // this value.
            scores[course][0] -= par;
            commandListener.commandAction(ready,null);
        }
    }

    public Form showScore(int[][] scores,String title,int upTo)
    {
        Form form = new Form(title);

        /*
         * build the string
         */

        String stats = "";
        for(int a=1;a<10;a++)
        {
            stats += langT[5] + " " + a+"\n";
            // A zero running total means no record yet, and then every course shows dashes.
            if(a<=upTo && !(upTo == 10 && scores[0][0] == 0))
            {
                stats += langT[6]+": "+scores[a][1]+"\n";
                stats += langT[7]+": ";
                if(upTo==a)
                {
                    stats += scores[a][0];
                }
                else if(scores[a][0]<3&&scores[a][0]>-3)
                {
                    // Scores from -2 to 2 map to indexes 0..4.
                    String[] RATING = {langT[8],langT[9],langT[10],langT[11],langT[12]};
                    stats += RATING[scores[a][0]+2];
                }
                else
                {
                    if(scores[a][0]<0)
                    {
                        stats += (scores[a][0]*-1) +" "+langT[13];
                    }
                    else
                    {
                        stats += scores[a][0]+" "+langT[14];
                    }
                }
                stats += "\n";
            }
            else
            {
                stats += "-\n-\n";
            }
        }

        if(!(upTo==10&&scores[0][0]==0))
        {
            stats += langT[15]+": "+scores[0][1]+"\n"
            +langT[16]+":    "+scores[0][0]+"\n"
            +langT[17]+":     "+30;
        }

        form.append(stats);

        return form;
    }

    //builds the score form; showAll lists the high scores
    public Form getScore(boolean showAll)
    {
        if(showAll)
        {
            return showScore(highScores,langT[18],10);
        }
        else if(highScoreNow)
        {
            highScoreNow = false;
            return showScore(scores,langT[18]+"!",course);
        }
        else
        {
            return showScore(scores,langT[19],course);
        }
    }

    private void reset(boolean fullReset)
    {
        power = 0;
        powerUp = true;

        if (fullReset)
        {
            angle = 0;
            angleRad = 0;
        }

        heightLevel = 0;
        status = AIMING;
        keyHeld = 0;
        ballZ = 0;
        dZ = 0;
        /*
         * if you're resetting, so will the tile layer
         */
        prevTileX = (int)MathFP.toLong(ballX)/SCALE;
        prevTileY = (int)MathFP.toLong(ballY)/SCALE;
        viewY = (int)MathFP.toLong(ballY);
    }

    private static class TickTask extends TimerTask
    {
        private final AstonGolfCanvas canvas;

        private TickTask(AstonGolfCanvas canvas)
        {
            this.canvas = canvas;
        }

        public void run()
        {
            // The canvas is only redrawn while something moves or a key is held. serviceRepaints
            // finishes the paint before this tick returns.
            if ( canvas.status > AIMING || canvas.keyHeld != 0 )
            {
                canvas.repaint();
                canvas.serviceRepaints();
            }
        }
    }

    private void bip()
    {
        if( getSound() )
        {
            try
            {
                Sound.playTone(4000,30);
            }
            catch ( Exception ex ) {}
        }
    }
}
