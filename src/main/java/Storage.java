/*
 * Runs a physics puzzle applet at 500 by 400 pixels, where screen pixels map to world units at 10
 * pixels per unit. init loads 20 level entries, builds a level-select world and starts a thread
 * whose run loop calls step, then renderFrame, then copies the offscreen buffer to the screen
 * about every 20 ms. The input listeners only record raw held flags and the pointer position; step
 * copies them once per frame so that presses are detected as edges. Picking an unlocked tile calls
 * loadLevel, which parses the entry's level string into a new World. In play, clicks restart,
 * return, or erase the topmost removable body under the pointer. checkLevelClear then ends the
 * level when two target bodies touch, and clearTimer drives the clear animation.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.swing.JApplet;

public class Storage extends JApplet implements KeyListener, MouseListener, MouseMotionListener, Runnable {
    /**
     * Created lazily in run, because createImage returns null while the applet is not yet
     * displayable; bufferGraphics is made from it once and reused for every frame.
     */
    private Image buffer;
    private Graphics2D bufferGraphics;

    /**
     * destroy sets this to null and run compares it on each loop pass; volatile makes that write
     * visible to the game thread so the loop ends.
     */
    private volatile Thread thread;

    /**
     * mouseX and mouseY are per-frame copies of pointerX and pointerY, which the event thread
     * writes at any time; step and renderFrame read only the copies, so a frame sees one
     * consistent position.
     */
    private int mouseX, mouseY;
    private int pointerX, pointerY;
    /**
     * The *Held flags are written by the listeners; step copies them into the *Down flags each
     * frame and keeps the previous frame's value in the *WasDown flags, so "down and not was down"
     * is true for exactly one frame per press.
     */
    private boolean leftDown, rightDown, leftWasDown, leftHeld, rightHeld;
    private boolean sDown, sWasDown, sHeld;
    private boolean levelClear, selectingLevel;
    /**
     * erasePower is the number of erases left in the current level, reloaded from the entry by
     * loadLevel. highestLevel is the highest unlocked 0-based index: tile k is enabled while
     * highestLevel >= k, so at 0 only the first tile can be picked.
     */
    private int erasePower, currentLevel, highestLevel;
    /**
     * Frames since the level was cleared; at 20 ms per frame, 50 frames is about one second, and
     * the animation thresholds in renderFrame and step are counted in these frames.
     */
    private int clearTimer;
    /**
     * Counts every step call; the level-select screen uses it to drop a new circle every 25
     * frames.
     */
    private int frameCounter;
    private SavedEntry[] levels;
    /**
     * Both the level-select scene and the level being played live in this one field; step,
     * checkLevelClear and drawBodies always read it.
     */
    World world;

    private TextRenderer text;
    private SoundPlayer startSound, eraseSound, clearSound;
    private boolean soundOn;

    public void init() {
        this.setSize(500, 400);
        this.setPreferredSize(new Dimension(500, 400));
        addMouseListener(this);
        addMouseMotionListener(this);
        addKeyListener(this);
        // Focus is needed for key events, so the S key can toggle the sound.
        this.setFocusable(true);
        text = new TextRenderer();
        soundOn = true;
        loadLevels();
        startSound = new SoundPlayer("start.wav");
        eraseSound = new SoundPlayer("erase.wav");
        clearSound = new SoundPlayer("clear.wav");
        currentLevel = 0;
        highestLevel = 0;
        frameCounter = 0;
        // The world and selectingLevel must be set before the thread starts, because the first
        // step call already steps the world.
        buildLevelSelect();
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Ends the game thread; run() stops at the end of its frame.
     */
    public void destroy() {
        thread = null;
    }
    
    /**
     * Reads two lines per level from the resource, 20 levels in file order. If the resource is
     * missing, the InputStreamReader constructor throws on the null stream. The exception is
     * printed and every entry that was not built yet stays null.
     */
    private void loadLevels() {
        levels = new SavedEntry[20];
        try( BufferedReader reader = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("le.dat"))) ) {
            for( int i = 0; i < 20; i++ ) {
                // readLine returns null once the stream ends, so a short file passes nulls to the
                // remaining entries instead of throwing here.
                levels[i] = new SavedEntry(this, reader.readLine(), reader.readLine());
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }
    
    /**
     * The level is a '*'-separated list. "C", "P", "H" and "F" open a block of "key,value..."
     * items that ends at "E". Unknown keys and anything outside a block are ignored. A block with
     * no closing "E" runs past the end of the array and throws.
     */
    private void loadLevel() {
        // Clearing this lets step resume stepping the world and lets checkLevelClear test again;
        // Restart and Next level both come through here.
        levelClear = false;
        SavedEntry current = levels[currentLevel];
        // A fresh World replaces the previous one, so Restart simply rebuilds the level from its
        // string. The entry given to SavedEntry in loadLevels was built with this applet as its
        // first argument.
        current.storage.world = new World(new AABB(-20, -20, 70, 60));
        current.storage.world.gravity.set(0, 20);
        current.storage.world.timeStep = 0.02f;
        // The backslash escapes '*', which split reads as a regex; "C*pos,5,3*rad,1*E" gives the
        // commands C, pos,5,3, rad,1 and E.
        String[] commands = current.level.split("\\*");
        // Bodies are kept in creation order, circles and polygons counted together, so the indexes
        // in a later "body,a,b" item refer to the a-th and b-th C or P block, counting from 0.
        ArrayList<Body> bodies = new ArrayList<Body>();
        // After a block's inner loop, ci rests on its "E", so the following plain ifs all fail on
        // that "E"; the for loop's ci++ then moves past it.
        for( int ci = 0; ci < commands.length; ci++ ) {
            if( commands[ci].equals("C") ) {
                Vec2 position = null;
                boolean isStatic,isTarget,isRemovable;
                isStatic = isTarget = isRemovable = false;
                float radius, density, angle, friction, restitution;
                radius = density = angle = friction = restitution = 0.0f;
                // The pre-increment skips the "C" itself. Keys are matched by prefix, so
                // "pos,12.5,3" splits into pos, 12.5 and 3, and position becomes (12.5, 3).
                while( !commands[++ci].equals("E") ) {
                    if( commands[ci].startsWith("pos") ) {
                        String[] elements = commands[ci].split("\\,");
                        position = new Vec2(Float.parseFloat(elements[1]), Float.parseFloat(elements[2]));
                    }
                    if( commands[ci].startsWith("stat") ) {
                        String[] elements = commands[ci].split("\\,");
                        isStatic = Boolean.parseBoolean(elements[1]);
                    }
                    if( commands[ci].startsWith("tar") ) {
                        String[] elements = commands[ci].split("\\,");
                        isTarget = Boolean.parseBoolean(elements[1]);
                    }
                    if( commands[ci].startsWith("rem") ) {
                        String[] elements = commands[ci].split("\\,");
                        isRemovable = Boolean.parseBoolean(elements[1]);
                    }
                    if( commands[ci].startsWith("rad") ) {
                        String[] elements = commands[ci].split("\\,");
                        radius = Float.parseFloat(elements[1]);
                    }
                    if( commands[ci].startsWith("dens") ) {
                        String[] elements = commands[ci].split("\\,");
                        density = Float.parseFloat(elements[1]);
                    }
                    if( commands[ci].startsWith("ang") ) {
                        String[] elements = commands[ci].split("\\,");
                        angle = Float.parseFloat(elements[1]);
                    }
                    if( commands[ci].startsWith("fric") ) {
                        String[] elements = commands[ci].split("\\,");
                        friction = Float.parseFloat(elements[1]);
                    }
                    if( commands[ci].startsWith("rest") ) {
                        String[] elements = commands[ci].split("\\,");
                        restitution = Float.parseFloat(elements[1]);
                    }
                }
                // A block without a pos item leaves position null and throws here. Missing numeric
                // items stay 0 and missing flags stay false.
                CircleBody circle = new CircleBody(position.x, position.y, radius, angle, isStatic);
                circle.setDensity(density);
                // Target bodies are checked in checkLevelClear() and drawn red. Removable bodies
                // can be erased, and are drawn white.
                circle.isTarget = isTarget;
                circle.isRemovable = isRemovable;
                circle.friction = friction;
                circle.restitution = restitution;
                current.storage.world.addBody(circle);
                bodies.add(circle);
            } if( commands[ci].equals("P") ) {
                int vertexCount;
                Vec2 position = null;
                float[] x = null, y = null;
                boolean isStatic,isTarget,isRemovable;
                isStatic = isTarget = isRemovable = false;;
                float density, angle, friction, restitution;
                density = angle = friction = restitution = 0.0f;
                // Same block grammar as the circle block, but with a "vers" item instead of the
                // radius and with the "E" test placed before the key checks.
                while( true ) {
                    ci++;
                    if( commands[ci].equals("E") ) break;
                    if( commands[ci].startsWith("pos") ) {
                        String[] elements = commands[ci].split("\\,");
                        position = new Vec2(Float.parseFloat(elements[1]), Float.parseFloat(elements[2]));
                    }
                    if( commands[ci].startsWith("vers") ) {
                        String[] elements = commands[ci].split("\\,");
                        // The vertex list is x,y pairs after the key; "vers,0,0,4,0,4,2" has 7
                        // elements, so (7 - 1) / 2 = 3 vertices: (0,0), (4,0) and (4,2).
                        vertexCount = (elements.length - 1) / 2;
                        x = new float[vertexCount];
                        y = new float[vertexCount];
                        for( int i = 0, j = 0; i < elements.length - 1; i += 2, j++ ) {
                            x[j] = Float.parseFloat(elements[i + 1]);
                            y[j] = Float.parseFloat(elements[i + 2]);
                        }
                    }
                    if( commands[ci].startsWith("stat") ) {
                        String[] elements = commands[ci].split("\\,");
                        isStatic = Boolean.parseBoolean(elements[1]);
                    }
                    if( commands[ci].startsWith("tar") ) {
                        String[] elements = commands[ci].split("\\,");
                        isTarget = Boolean.parseBoolean(elements[1]);
                    }
                    if( commands[ci].startsWith("rem") ) {
                        String[] elements = commands[ci].split("\\,");
                        isRemovable = Boolean.parseBoolean(elements[1]);
                    }
                    if( commands[ci].startsWith("dens") ) {
                        String[] elements = commands[ci].split("\\,");
                        density = Float.parseFloat(elements[1]);
                    }
                    if( commands[ci].startsWith("ang") ) {
                        String[] elements = commands[ci].split("\\,");
                        angle = Float.parseFloat(elements[1]);
                    }
                    if( commands[ci].startsWith("fric") ) {
                        String[] elements = commands[ci].split("\\,");
                        friction = Float.parseFloat(elements[1]);
                    }
                    if( commands[ci].startsWith("rest") ) {
                        String[] elements = commands[ci].split("\\,");
                        restitution = Float.parseFloat(elements[1]);
                    }
                }
                // The vertices are passed before position and angle are known; prepare() runs only
                // after every property below has been assigned.
                PolygonBody polygon = new PolygonBody(x, y, isStatic);
                polygon.position = position;
                polygon.setAngle(angle);
                polygon.setDensity(density);
                polygon.isTarget = isTarget;
                polygon.isRemovable = isRemovable;
                polygon.friction = friction;
                polygon.restitution = restitution;
                polygon.prepare();
                current.storage.world.addBody(polygon);
                bodies.add(polygon);
            } if( commands[ci].equals("H") ) {
                // "H" builds a RevoluteJoint2 with motor settings; "F" below builds a
                // RevoluteJoint with anchors only.
                Body bodyA, bodyB;
                Vec2 localAnchorA, localAnchorB;
                localAnchorA = localAnchorB = null;
                boolean enableMotor;
                enableMotor = false;
                float maxMotorTorque, motorSpeed;
                maxMotorTorque = motorSpeed = 0.0f;
                int bodyIndexA, bodyIndexB;
                bodyIndexA = bodyIndexB = 0;
                while( true ) {
                    ci++;
                    if( commands[ci].equals("E") ) break;
                    if( commands[ci].startsWith("body") ) {
                        String[] elements = commands[ci].split("\\,");
                        bodyIndexA = Integer.parseInt(elements[1]);
                        bodyIndexB = Integer.parseInt(elements[2]);
                    }
                    if( commands[ci].startsWith("relpos") ) {
                        String[] elements = commands[ci].split("\\,");
                        localAnchorA = new Vec2(Float.parseFloat(elements[1]), Float.parseFloat(elements[2]));
                        localAnchorB = new Vec2(Float.parseFloat(elements[3]), Float.parseFloat(elements[4]));
                    }
                    if( commands[ci].startsWith("motor") ) {
                        String[] elements = commands[ci].split("\\,");
                        enableMotor = Boolean.parseBoolean(elements[1]);
                    }
                    if( commands[ci].startsWith("torque") ) {
                        String[] elements = commands[ci].split("\\,");
                        maxMotorTorque = Float.parseFloat(elements[1]);
                    }
                    if( commands[ci].startsWith("speed") ) {
                        String[] elements = commands[ci].split("\\,");
                        motorSpeed = Float.parseFloat(elements[1]);
                    }
                }
                // Index -1 stands for a new static unit circle at the origin that is never added
                // to the world, so that side of the joint is held by a body that never moves.
                if( bodyIndexA == -1 )
                    bodyA = new CircleBody(0, 0, 1.0f, 0.0f, true);
                else
                    bodyA = bodies.get(bodyIndexA);
                if( bodyIndexB == -1 )
                    bodyB = new CircleBody(0, 0, 1.0f, 0.0f, true);
                else
                    bodyB = bodies.get(bodyIndexB);
                // The constructor's anchor arguments are zeros and are overwritten right after; a
                // block without "relpos" leaves both anchors null.
                RevoluteJoint2 joint = new RevoluteJoint2(bodyA, bodyB, 0,0,0,0);
                joint.localAnchorA = localAnchorA;
                joint.localAnchorB = localAnchorB;
                joint.enableMotor = enableMotor;
                joint.maxMotorTorque = maxMotorTorque;
                joint.motorSpeed = motorSpeed;
                current.storage.world.addJoint(joint);
            } if( commands[ci].equals("F") ) {
                Body bodyA, bodyB;
                Vec2 localAnchorA, localAnchorB;
                localAnchorA = localAnchorB = null;
                int bodyIndexA, bodyIndexB;
                bodyIndexA = bodyIndexB = 0;
                while( true ) {
                    ci++;
                    if( commands[ci].equals("E") ) break;
                    if( commands[ci].startsWith("body") ) {
                        String[] elements = commands[ci].split("\\,");
                        bodyIndexA = Integer.parseInt(elements[1]);
                        bodyIndexB = Integer.parseInt(elements[2]);
                    }
                    if( commands[ci].startsWith("relpos") ) {
                        String[] elements = commands[ci].split("\\,");
                        localAnchorA = new Vec2(Float.parseFloat(elements[1]), Float.parseFloat(elements[2]));
                        localAnchorB = new Vec2(Float.parseFloat(elements[3]), Float.parseFloat(elements[4]));
                    }
                }
                // Unlike "H", this block has no -1 case, so both indexes must name bodies created
                // earlier in the string.
                bodyA = bodies.get(bodyIndexA);
                bodyB = bodies.get(bodyIndexB);
                RevoluteJoint joint = new RevoluteJoint(bodyA, bodyB, 0,0,0,0);
                joint.localAnchorA = localAnchorA;
                joint.localAnchorB = localAnchorB;
                current.storage.world.addJoint(joint);
            }
        }
        // The int is copied, so spending power during play leaves the entry's value intact for the
        // next restart.
        erasePower = levels[currentLevel].erasePower;
    }
    
    /**
     * Overridden so that AWT does not clear the area before painting; paint only copies the last
     * finished buffer.
     */
    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, null);
    }
    
    private void step() {
        // Every input value is latched here, at the start of the frame, before any of it is read.
        sWasDown = sDown;
        mouseX = pointerX;
        mouseY = pointerY;
        sDown = sHeld;
        leftWasDown = leftDown;
        leftDown = leftHeld;
        rightDown = rightHeld;
        frameCounter++;
        // Toggles once per press of S; holding the key does not flip the sound again.
        if( sDown && !sWasDown ) {
            soundOn = !soundOn;
        }
        if( selectingLevel ) {
            // Every 25 frames, about twice a second, a dynamic circle is dropped at y = -2, just
            // above the visible area. Its x is random in 5..45 and its radius in 0.5..1.0, and its
            // spin and horizontal speed are each random in -3..3.
            if( frameCounter % 25 == 0 ) {
                CircleBody circle = new CircleBody((float)Math.random() * 40 + 5, -2, (float)Math.random() * 0.5f + 0.5f, 0, false);
                circle.angularVelocity = (float)Math.random() * 6 - 3;
                circle.velocity.x = (float)Math.random() * 6 -3;
                circle.restitution = 0.5f;
                world.addBody(circle);
            }
            // Tile (i, j) is column i and row j, covering x from 100i + 20 up to 100i + 80 and y
            // from 50j + 160 up to 50j + 190; it stands for level j*5 + i. A click at (230, 215)
            // hits i = 2 and j = 1, so level index 7, labelled "LV 8", if unlocked.
            if( leftDown && !leftWasDown ) {
                for( int i = 0; i < 5; i++ ) {
                    for( int j = 0; j < 4; j++ ) {
                        if( highestLevel >= j * 5 + i ) {
                            if( mouseX >= i * 100 + 20 && mouseX < i * 100 + 80 && mouseY >= j * 50 + 160 && mouseY < j * 50 + 190 ) {
                                currentLevel = j * 5 + i;
                                loadLevel();
                                selectingLevel = false;
                                if( soundOn ) startSound.play();
                            }
                        }
                    }
                }
            }
            world.step();
            return;
        }
        // Left-click handling for a level; it runs only on the frame the button goes down.
        if( leftDown && !leftWasDown ) {
            if( levelClear ) {
                // clearTimer > 150 is the same moment renderFrame starts drawing "Next level"
                // (clearTimer - 50 > 100), so the button works only once it is visible. Index 19
                // is the last level and has no next.
                if( clearTimer > 150 && currentLevel < 19 && mouseX >= 200 && mouseX < 300 && mouseY >= 180 && mouseY < 220 ) {
                    currentLevel++;
                    loadLevel();
                    if( soundOn ) startSound.play();
                }
                if( mouseX >= 10 && mouseX < 90 && mouseY >= 10 && mouseY < 30 ) {
                    loadLevel();
                    if( soundOn ) startSound.play();
                } else if( mouseX >= 110 && mouseX < 190 && mouseY >= 10 && mouseY < 30 ) {
                    buildLevelSelect();
                    if( soundOn ) startSound.play();
                }
            } else {
                if( mouseX >= 10 && mouseX < 90 && mouseY >= 10 && mouseY < 30 ) {
                    loadLevel();
                    if( soundOn ) startSound.play();
                } else if( mouseX >= 110 && mouseX < 190 && mouseY >= 10 && mouseY < 30 ) {
                    buildLevelSelect();
                    if( soundOn ) startSound.play();
                }
                if( erasePower > 0 ) {
                    // Pixels divided by 10 give world units: a click at (250, 120) tests the world
                    // point (25, 12).
                    float px = mouseX / 10.0f;
                    float py = mouseY / 10.0f;
                    Vec2 point = new Vec2(px, py);
                    ArrayList<Body> hits = new ArrayList<Body>();
                    // A zero-size box at the point, used as a cheap overlap test against each
                    // body's box before the exact shape test.
                    AABB pointBox = new AABB(px, py, px, py);
                    for( int i = 0; i < world.bodies.size(); i++ ) {
                        Body body = world.bodies.get(i);
                        if( pointBox.overlaps(body.aabb) ) {
                            switch( body.type ) {
                                case BODY_CIRCLE: {
                                    CircleBody circle = (CircleBody)body;
                                    // For circles, position is compared with the radius.
                                    if( circle.position.minus(point).length() < circle.radius ) {
                                        hits.add(circle);
                                    }
                                    break;
                                }
                                case BODY_POLYGON: {
                                    PolygonBody polygon = (PolygonBody)body;
                                    // the point is inside when it lies on the inner side of every edge
                                    boolean inside = true;
                                    for( int j = 0; j < polygon.vertexCount; j++ ) {
                                        // The cross product of the edge with the point's offset
                                        // from the edge's start must be positive for every edge; a
                                        // point exactly on an edge counts as outside.
                                        if( polygon.worldVertices[(j + 1) % polygon.vertexCount].minus(polygon.worldVertices[j])
                                                .cross(point.minus(polygon.worldVertices[j])) <= 0.0f ) {
                                            inside = false;
                                            break;
                                        }
                                    }
                                    if( inside ) {
                                        hits.add(polygon);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                    // Of all bodies under the point, only the last one in world.bodies order is
                    // considered; if that one is not removable, nothing is erased even when a
                    // removable body lies beneath it.
                    Body[] erased = hits.toArray(new Body[hits.size()]);
                    if( erased.length != 0 ) {
                        Body target = erased[erased.length - 1];
                        if( target.isRemovable ) {
                            // Erasing only sets the body's leaving flag and spends one power.
                            target.leaving = true;
                            if( soundOn ) eraseSound.play();
                            erasePower--;
                        }
                    }
                }
            }
        }
        // Once the level is cleared, the world stops stepping and the scene freezes, while
        // clearTimer counts frames for the clear animation.
        if( !levelClear ) {
            world.step();
            checkLevelClear();
        }
        if( levelClear ) {
            clearTimer++;
        }
    }
    
    /**
     * Sets up the level-select screen: a fresh world whose only fixed bodies are one static box
     * per tile, so the falling circles bounce off the tiles.
     */
    private void buildLevelSelect() {
        selectingLevel = true;
        world = new World(new AABB(-20, -20, 70, 60));
        world.gravity.set(0, 20);
        world.timeStep = 0.02f;
        for( int i = 0; i < 5; i++ ) {
            for( int j = 0; j < 4; j++ ) {
                // The centre (i*100 + 50, j*50 + 175) in pixels, times 0.1, is the centre of tile
                // (i, j) in world units; drawBodies skips these static boxes, and renderFrame
                // draws the tiles as rectangles instead.
                BoxPolygon lv = new BoxPolygon((i * 100 + 50) * 0.1f, (j * 50 + 175) * 0.1f, 6f, 3f, 0f, true);
                lv.restitution = 0.5f;
                world.addBody(lv);
            }
        }
    }
    
    /**
     * The level is cleared when any current contact joins two target bodies of which at least one
     * is not static; two static targets touching never count.
     */
    private void checkLevelClear() {
        if( levelClear ) return;
        // The contacts are copied to an array first, so the loop reads a fixed snapshot of the
        // list.
        for( ContactSolver contact : world.contacts.toArray(new ContactSolver[world.contacts.size()]) ) {
            Body a, b;
            a = contact.bodyA;
            b = contact.bodyB;
            if( !a.isTarget || !b.isTarget || ( a.isStatic && b.isStatic ) ) continue;
            levelClear = true;
            // Unlocks the level after this one. Clearing index 19 sets 20, which no tile uses.
            highestLevel = Math.max(highestLevel, currentLevel + 1);
            clearTimer = 0;
            if( soundOn ) clearSound.play();
            return;
        }
    }
    
    /**
     * Redraws the whole buffer each frame. The level-select branch returns early; the play branch
     * draws the level hint, the bodies, the clear overlay, and then the buttons on top.
     */
    private void renderFrame() {
        bufferGraphics.setColor(new Color(128, 192, 255));
        bufferGraphics.fillRect(0, 0, 500, 400);
        if( selectingLevel ) {
            drawBodies();
            text.setFontSize(1);
            for( int i = 0; i < 5; i++ ) {
                for( int j = 0; j < 4; j++ ) {
                    // The same tile rectangles and unlock test as the click check in step, so the
                    // hover colour marks exactly the tiles that a click would open.
                    if( highestLevel >= j * 5 + i ) {
                        if( mouseX >= i * 100 + 20 && mouseX < i * 100 + 80 && mouseY >= j * 50 + 160 && mouseY < j * 50 + 190 ) {
                            bufferGraphics.setColor(new Color(255, 192, 192));
                        } else {
                            bufferGraphics.setColor(new Color(192, 192, 192));
                        }
                        text.setColors(new Color(255, 255, 255), new Color(0, 0, 0));
                    } else {
                        bufferGraphics.setColor(new Color(128, 128, 128));
                        text.setColors(new Color(128, 128, 128), new Color(64, 64, 64));
                    }
                    bufferGraphics.fillRect(i * 100 + 20, j * 50 + 160, 60, 30);
                    bufferGraphics.setColor(new Color(0, 0, 0));
                    bufferGraphics.drawRect(i * 100 + 20, j * 50 + 160, 60, 30);
                    text.drawCentered("LV " + (j * 5 + i + 1), i * 100 + 50, j * 50 + 175, bufferGraphics);
                }
            }
            text.setFontSize(2);
            text.setColors(new Color(255, 96, 96), new Color(0, 0, 0));
            text.drawCentered("CAR STORAGE", 250, 80, bufferGraphics);
            text.setFontSize(1);
            text.setColors(new Color(0, 0, 0, 0), new Color(64, 64, 64, 128));
            text.draw("(C)2010 EXAMPLE-STUDIO sample", 10, 378, bufferGraphics);
            text.setColors(new Color(192, 192, 192), new Color(0, 0, 0));
            text.drawCentered("'S'key sound ON/OFF", 250, 360, bufferGraphics);
            return;
        }
        text.setFontSize(1);
        text.setColors(new Color(255, 255, 255), new Color(0, 0, 0));
        // Only the first four levels (indexes 0 to 3) have a hint line, drawn behind the bodies.
        switch( currentLevel ) {
            case 0: text.drawCentered("Click to erase the box.", 260, 180, bufferGraphics); break;
            case 1: text.drawCentered("You can't erase    ", 260, 140, bufferGraphics);
                    text.drawCentered("    gray or red bodies...", 260, 160, bufferGraphics); break;
            case 2: text.drawCentered("Timing of erase.", 260, 50, bufferGraphics); break;
            case 3: text.drawCentered("Rotation!", 260, 150, bufferGraphics); break;
        }
        
        drawBodies();
       
        int calc;
        if( levelClear ) {
            // The overlay starts 50 frames after the clear. calc = (clearTimer - 50) * 10, capped
            // at 255, sets the text alpha. The dim layer's alpha is (calc / 3) * 2, so at
            // clearTimer 60 calc is 100 and the alpha is 66; at the cap it is 170.
            if( (calc = clearTimer - 50) > 0 ) {
                text.setFontSize(3);
                calc *= 10;
                if( calc > 255 ) calc = 255;
                bufferGraphics.setColor(new Color(32, 32, 32, (calc / 3) << 1));
                bufferGraphics.fillRect(0, 0, 500, 400);
                text.setColors(new Color(255, 64, 64, calc), new Color(0, 0, 0, calc));
                text.drawCentered("LEVEL CLEAR!", 250, 150, bufferGraphics);
                text.setFontSize(1);
                // A second copy of the text grows and fades out: the scale is calc / 10 and the
                // alpha is 128 - calc, with calc capped at 128. At clearTimer 51 this gives scale
                // 1 and alpha 118; from clearTimer 63 on, the scale is 12.8 and the alpha is 0.
                // The transform is saved and then restored.
                AffineTransform t = bufferGraphics.getTransform();
                calc = clearTimer - 50;
                calc *= 10;
                if( calc > 128 ) calc = 128;
                text.setColors(new Color(255, 255, 96, 128 - calc), new Color(0, 0, 0, 128 - calc));
                bufferGraphics.translate(250, 150);
                bufferGraphics.scale(calc / 10.0f, calc / 10.0f);
                text.drawCentered("LEVEL CLEAR!", 0, 0, bufferGraphics);
                bufferGraphics.setTransform(t);
                // calc = (clearTimer - 50) * 10 - 1000 starts at 10 when clearTimer is 151 and
                // reaches the 255 cap at clearTimer 176, so "Next level" fades in.
                if( clearTimer - 50 > 100 && currentLevel < 19 ) {
                    calc = clearTimer - 50;
                    calc *= 10;
                    calc -= 1000;
                    if( calc > 255 ) calc = 255;
                    text.setFontSize(1);
                    if( mouseX >= 200 && mouseX < 300 && mouseY >= 180 && mouseY < 220 ) {
                        text.setColors(new Color(255, 128, 128, calc), new Color(0, 0, 0, calc));
                    } else {
                        text.setColors(new Color(255, 255, 255, calc), new Color(0, 0, 0, calc));
                    }
                    text.drawCentered("Next level", 250, 200, bufferGraphics);
                }
            }
        }
        text.setFontSize(1);
        text.setColors(new Color(255, 255, 255), new Color(0, 0, 0));

        // These hover rectangles are the same as the Restart and Return hit tests in step.
        if( mouseX >= 10 && mouseX < 90 && mouseY >= 10 && mouseY < 30 ) {
            bufferGraphics.setColor(new Color(192, 96, 96));
        } else {
            bufferGraphics.setColor(new Color(96, 96, 96));
        }
        bufferGraphics.fillRect(10, 10, 80, 20);
        text.drawCentered("Restart", 50, 20, bufferGraphics);
        if( mouseX >= 110 && mouseX < 190 && mouseY >= 10 && mouseY < 30 ) {
            bufferGraphics.setColor(new Color(192, 96, 96));
        } else {
            bufferGraphics.setColor(new Color(96, 96, 96));
        }
        bufferGraphics.fillRect(110, 10, 80, 20);
        text.setColors(new Color(255, 255, 255), new Color(0, 0, 0));
        text.drawCentered("Return", 150, 20, bufferGraphics);
        
        // The half-transparent panel shows erasePower, which step decreases on each successful
        // erase.
        bufferGraphics.setColor(new Color(96, 96, 96, 128));
        bufferGraphics.fillRect(210, 10, 160, 20);
        text.setColors(new Color(255, 192, 192), new Color(0, 0, 0));
        text.drawLeft("Erase power " + erasePower, 220, 20, bufferGraphics);
    }
    
    /**
     * Draws each body in pixels, scaling world units by 10 through mult. The transform is saved
     * before each body and restored after it, so translations do not pile up. The body list is
     * copied to an array before the loop.
     */
    private void drawBodies() {
        for( Body body : world.bodies.toArray(new Body[world.bodies.size()]) ) {
            // On the level-select screen, the static tile boxes are left to the rectangles in
            // renderFrame.
            if( selectingLevel && body.isStatic ) continue;
            AffineTransform t = bufferGraphics.getTransform();
            float mult = 10.0f;
            switch( body.type ) {
                case BODY_CIRCLE:
                    CircleBody circle = (CircleBody)body;
                    bufferGraphics.translate(body.position.x * 10.0f, body.position.y * 10.0f);
                    bufferGraphics.rotate(body.angle);
                    bufferGraphics.setColor(selectingLevel ? new Color(255, 255, 255) : body.isTarget ? new Color(255, 192, 192) : 
                    body.isRemovable ? new Color(255, 255, 255) : new Color(208, 208, 208));
                    // After a clear, targets shrink: mult = 10 / ((clearTimer + 5) * 0.2) is 10
                    // (normal size) at clearTimer 0 and 1 (a tenth) at 45. After 50 frames they
                    // are hidden.
                    if( body.isTarget && levelClear ) {
                        if( clearTimer > 50 ) {
                            mult = 0.0f;
                        } else {
                            mult = (1 / ((clearTimer + 5) * 0.2f)) * 10.0f;
                        }
                    }
                    if( mult > 0.0f ) {
                        bufferGraphics.fill(new Ellipse2D.Float(-circle.radius * mult, -circle.radius * mult, circle.radius * 2.0f * mult, circle.radius * 2.0f * mult));
                        bufferGraphics.setColor(new Color(0, 0, 0));
                        bufferGraphics.draw(new Ellipse2D.Float(-circle.radius * mult, -circle.radius * mult, circle.radius * 2.0f * mult, circle.radius * 2.0f * mult));
                        // Four ticks along the radius at 0, 90, 180 and 270 degrees in the rotated
                        // frame make the circle's spin visible.
                        bufferGraphics.draw(new Line2D.Float(-circle.radius * mult, 0.0f, -circle.radius * mult * 0.5f, 0.0f));
                        bufferGraphics.draw(new Line2D.Float(0.0f, -circle.radius * mult, 0.0f, -circle.radius * mult * 0.5f));
                        bufferGraphics.draw(new Line2D.Float(circle.radius * mult * 0.5f, 0.0f, circle.radius * mult, 0.0f));
                        bufferGraphics.draw(new Line2D.Float(0.0f, circle.radius * mult * 0.5f, 0.0f, circle.radius * mult));
                    }
                    break;
                case BODY_POLYGON:
                    PolygonBody polygon = (PolygonBody)body;
                    GeneralPath path = new GeneralPath();
                    bufferGraphics.translate(polygon.position.x * 10.0f, polygon.position.y * 10.0f);
                    if( body.isTarget && levelClear ) {
                        mult = clearTimer > 50 ? 0.0f : (1 / ((clearTimer + 5) * 0.2f)) * 10.0f;
                    }
                    // The path is drawn relative to position, after translating to it, so mult
                    // shrinks the polygon around its centre. worldVertices already include the
                    // rotation, so no rotate() is applied here.
                    path.moveTo(polygon.worldVertices[0].x * mult - polygon.position.x * mult,
                                polygon.worldVertices[0].y * mult - polygon.position.y * mult);
                    for( int i = 1; i < polygon.vertexCount; i++ ) {
                        path.lineTo(polygon.worldVertices[i].x * mult - polygon.position.x * mult,
                                    polygon.worldVertices[i].y * mult - polygon.position.y * mult);
                    }
                    path.closePath();
                    bufferGraphics.setColor(selectingLevel ? new Color(255, 255, 255) : body.isTarget ? new Color(255, 192, 192) : 
                    body.isRemovable ? new Color(255, 255, 255) : new Color(208, 208, 208));
                    bufferGraphics.fill(path);
                    bufferGraphics.setColor(new Color(0, 0, 0));
                    bufferGraphics.draw(path);
                    break;
            }
            bufferGraphics.setTransform(t);
        }
    }

    /**
     * A fixed-rate loop aimed at 20 ms per frame, matching the world's 0.02 time step. deviation
     * carries the last oversleep into the next wait: with 12 ms of work and 1 ms of deviation,
     * diff is 7 ms. When less than 2 ms remain, it sleeps 2 ms and drops the correction.
     */
    public void run() {
        long time, lastTime, diff, deviation;
        deviation = 0;
        lastTime = System.nanoTime();
        while( thread == Thread.currentThread() ) {
            // Until createImage succeeds, the loop only waits; no step or render happens without a
            // buffer.
            if( buffer == null ) buffer = createImage(500, 400);
            if( buffer != null ) {
                if( bufferGraphics == null ) {
                    bufferGraphics = (Graphics2D)buffer.getGraphics();
                    bufferGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    bufferGraphics.setStroke(new BasicStroke(1.3f));
                }
                step();
                renderFrame();
                Graphics g;
                // Draws straight to the screen instead of waiting for repaint. sync flushes the
                // drawing to the display, and the Graphics object from getGraphics is disposed
                // each frame.
                if( (g = getGraphics()) != null && buffer != null ) {
                    g.drawImage(buffer, 0, 0, null);
                    Toolkit.getDefaultToolkit().sync();
                    g.dispose();
                }
            }
            time = System.nanoTime();
            diff = 20000000L - (time - lastTime) - deviation;
            if( diff < 2000000L ) {
                try {
                    Thread.sleep(2);
                } catch( InterruptedException e ) {
                    e.printStackTrace();
                }
                deviation = 0L;
                lastTime = System.nanoTime();
            } else {
                try {
                    // sleep takes whole milliseconds, so the fraction lost by the division also
                    // ends up in deviation.
                    Thread.sleep(diff / 1000000L);
                } catch( InterruptedException e ) {
                    e.printStackTrace();
                }
                lastTime = System.nanoTime();
                // Time slept beyond diff; it is subtracted from the next frame's wait.
                deviation = lastTime - time - diff;
            }
        }
    }

    public void mouseClicked(MouseEvent e) {
        
    }

    public void mouseEntered(MouseEvent e) {
        
    }

    public void mouseExited(MouseEvent e) {
        
    }

    /**
     * Only records the button state; step turns it into a single-frame press. BUTTON3 is the right
     * button.
     */
    public void mousePressed(MouseEvent e) {
        switch( e.getButton() ) {
            case MouseEvent.BUTTON1: leftHeld = true; break;
            case MouseEvent.BUTTON3: rightHeld = true; break;
        }
    }

    public void mouseReleased(MouseEvent e) {
        switch( e.getButton() ) {
            case MouseEvent.BUTTON1: leftHeld = false; break;
            case MouseEvent.BUTTON3: rightHeld = false; break;
        }
    }

    /**
     * Both the drag and move events update the pointer, so hover and hit tests keep following the
     * mouse while a button is held.
     */
    public void mouseDragged(MouseEvent e) {
        pointerX = e.getX();
        pointerY = e.getY();
    }

    public void mouseMoved(MouseEvent e) {
        pointerX = e.getX();
        pointerY = e.getY();
    }

    /**
     * Only S is tracked; step toggles the sound once per press.
     */
    public void keyPressed(KeyEvent e) {
        if( e.getKeyCode() == KeyEvent.VK_S ) {
            sHeld = true;
        }
    }

    public void keyReleased(KeyEvent e) {
        if( e.getKeyCode() == KeyEvent.VK_S ) {
            sHeld = false;
        }
    }

    public void keyTyped(KeyEvent e) {
        
    }
}
