/*
 * Drives a Robocode robot that aims by pattern matching and moves toward low-risk points. On each
 * turn of its loop, run steers toward a chosen destination and stores the enemy's last scanned
 * velocity and heading, written by onScannedRobot, in a 1000-entry ring buffer. It then finds the
 * past stretch whose weighted signature best matches the current one. From the enemy's last
 * position it replays the moves that followed that stretch until a power-2 bullet could reach the
 * point, and turns the gun there. evalRisk also reads that predicted point when choosing
 * destinations.
 */
package uji;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Random;

import robocode.AdvancedRobot;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public class SiberianKhatru extends AdvancedRobot {

    /**
     * Enemy movement history kept as a ring buffer. It is static, so it outlives one robot
     * instance while the class stays loaded. It grows by append up to dataVertexSize entries, and
     * after that the slot at dataStartPos is overwritten.
     */
    static ArrayList<DataVertex> data = new ArrayList<DataVertex>();

    final int dataVertexSize = 1000;
    /**
     * onScannedRobot sets this and run clears it each turn. If it is still false at the check, no
     * scan arrived and the radar is set to spin.
     */
    boolean radarTick = false;
    /**
     * velocity and angle hold the last scanned enemy speed and heading. predx and predy hold the
     * latest aim point, which evalRisk and onPaint also read.
     */
    double velocity, angle, enemyx = 0, enemyy = 0, predx = 0, predy = 0;
    boolean forward = true;
    double radius, lastDiff, diff, gotoX, gotoY, distance = 100;
    boolean increase = false;
    Random r = new Random();
    /**
     * Once the buffer is full, this is the index of the oldest entry and the next slot to
     * overwrite. It stays 0 while the buffer is still growing.
     */
    static int dataStartPos = 0;

    @Override
    public void run() {

        setColors(new Color(1, 30, 0), new Color(0, 15, 0), Color.black);
        radarTick = false;
        gotoX = getX();
        gotoY = getY();

        while (true) {

            // setGoto returns true within 16 pixels of the destination, and only then is a new
            // destination picked.
            if (this.setGoto(this, gotoX, gotoY, 16)) {
                generateCoordinates();
            }

            if (!radarTick) {
                setTurnRadarRightRadians(Double.MAX_VALUE);
            }
            radarTick = false;

            // One entry is recorded per loop turn, and the last scanned values repeat when no scan
            // arrived.
            if (data.size() < dataVertexSize) {
                data.add(new DataVertex(velocity, angle));
            } else {
                data.set(dataStartPos, new DataVertex(velocity, angle));
                dataStartPos++;
                if (dataStartPos >= data.size()) {
                    dataStartPos = 0;
                }
            }



            // Ticks a power-2 bullet needs to reach the enemy's last position. Bullet speed is 20
            // - 3 * 2 = 14, so at 420 pixels compareSize is 30.
            int compareSize = (int) (this.getDistance(getX(),
                    getY(), enemyx, enemyy) / Rules.getBulletSpeed(2));

            // Weighted sums of the recent movement history, used to find the most similar past pattern
            for (int i = data.size() < dataVertexSize ? compareSize : 0; i < data.size(); i++) {
                double velocitySet = 0;
                double angleSet = 0;
                for (int u = 0; u < compareSize; u++) {
                    // Adding data.size() before the modulo keeps the index non-negative when i - u
                    // drops below zero, so it wraps to the end of the buffer.
                    DataVertex past = data.get((i - u + data.size()) % data.size());
                    // The weight u grows with age, so entry i itself counts zero and the entry
                    // compareSize - 1 turns back counts most. With compareSize 0, both sums stay
                    // 0.
                    velocitySet += u * 8 * past.velocity;
                    angleSet += u * 6 * past.angle;
                }
                data.get(i).velocityValue = velocitySet;
                data.get(i).angleValue = angleSet;
            }

            // The last written entry sits just before dataStartPos, or at the end of the list
            // while the buffer is growing or right after a wrap.
            int newest = (dataStartPos == 0 ? data.size() : dataStartPos) - 1;
            double velocityComp = data.get(newest).velocityValue;
            double angleComp = data.get(newest).angleValue;
            double closest = Double.MAX_VALUE;
            int closestIndex = 0;


            // Walks in ring order from the oldest entry over data.size() - compareSize + 1
            // entries. A strict comparison on the summed absolute differences keeps the earlier
            // entry on a tie.
            int i = dataStartPos;
            for (int u = 0; u <= data.size() - compareSize; u++, i++) {
                if(i >= data.size())
                    i = 0;

                if (closest > Math.abs(data.get(i).angleValue - angleComp) + Math.abs(data.get(i).velocityValue - velocityComp)) {
                    closest = Math.abs(data.get(i).angleValue - angleComp) + Math.abs(data.get(i).velocityValue - velocityComp);
                    closestIndex = i;
                }
            }

            predx = enemyx;
            predy = enemyy;
            diff = 1000;
            radius = 0;
            // Replays recorded moves from the matched entry onward. Each step adds one turn of
            // that speed along that heading, with sine for x and cosine for y because heading 0
            // points along +y.
            for (i = closestIndex; ; ) {
                lastDiff = diff;

                if (i < data.size()) {
                    predx += Math.sin(data.get(i).angle) * data.get(i).velocity;
                    predy += Math.cos(data.get(i).angle) * data.get(i).velocity;
                } else { //If it's past the possible range given, simply keep going at a constant speed and angle
                    if (dataStartPos == 0) {
                        predx += Math.sin(data.get(data.size() - 1).angle) * data.get(data.size() - 1).velocity;
                        predy += Math.cos(data.get(data.size() - 1).angle) * data.get(data.size() - 1).velocity;
                    } else {
                        predx += Math.sin(data.get(dataStartPos - 1).angle) * data.get(dataStartPos - 1).velocity;
                        predy += Math.cos(data.get(dataStartPos - 1).angle) * data.get(dataStartPos - 1).velocity;
                    }
                }

                // The wavefront grows 14 per step while the enemy moves at most 8, so diff falls
                // by at least 6 per step until the wavefront passes the point. After that diff
                // grows, which ends the loop one step after the minimum.
                radius += Rules.getBulletSpeed(2);
                diff = Math.abs(this.getDistance(predx, predy, getX(), getY()) - radius);

                i++;
                // Once the buffer is full, wrapping to 0 continues in recorded order, since index
                // 0 follows the last index.
                if (i >= data.size()) {
                    i = 0;
                }
                if (diff >= lastDiff) {
                    break;
                }
            }

            compareSize = (int) (this.getDistance(getX(),
                    getY(), predx, predy) / Rules.getBulletSpeed(2));

            if (getEnergy() >= 3) {
                shootAt(this, predx, predy, 2);
            }

            execute();
        }

    }

    private void generateCoordinates() {
        double minRisk = Double.MAX_VALUE;
        double x, y, risk;
        double dist;
        // Each of the 100 candidates is redrawn until it is 100 to 300 pixels away and at least 64
        // pixels from every wall. Because the test uses <=, a later candidate wins a tie.
        for (int i = 0; i < 100; i++) {
            do {
                x = getX() + Math.random() * 600 - 300;
                y = getY() + Math.random() * 600 - 300;
                dist = this.getDistance(getX(), getY(), x, y);
            } while (dist < 100 || dist > 300 || y < 64 || x < 64
                    || y > this.getBattleFieldHeight() - 64 || x > this.getBattleFieldWidth() - 64);
            risk = this.evalRisk(x, y);
            if (risk <= minRisk) {
                minRisk = risk;
                gotoX = x;
                gotoY = y;
            }
        }
    }

    private double evalRisk(double x, double y) {
        double risk = 0;
        double xDir1 = x - getX(); //distance from self
        double yDir1 = y - getY(); //distance from self

        double xDir2 = x - predx; //distance from predictor
        double yDir2 = y - predy; //distance from predictor
        // This is the absolute cosine between the self-to-candidate and
        // predicted-point-to-candidate directions. It is 0 at right angles and 1 when they lie on
        // one line.
        double perpendicularity = Math.abs((xDir1 * xDir2 + yDir1 * yDir2)
                / (getDistance(xDir1, yDir1) * getDistance(xDir2, yDir2)));

        //Risk grows with perpendicularity. Follows "strafing" encroachment
        //on predicted movement
        //Risk inversely proportional to the squared distance from the predictor
        risk += (1 + perpendicularity) / (xDir2 * xDir2 + yDir2 * yDir2);
        // For a candidate 200 pixels from the predicted point, risk is 1/40000 at right angles and
        // 2/40000 in line.
        return risk;
    }

    class  Vect
    {
        public double x, y;

        Vect( double xPosition, double yPosition, double xPosition2, double yPosition2)
        {
            this.x = xPosition2 - xPosition;
            this.y = yPosition2 - yPosition;
        }

        public double getLength()
        {
            return Math.sqrt( ( x*x) + ( y*y) );
        }
        public double getAngle(Vect that)
        {
            // acos gives 0 to pi, and a negative cross product maps it to 2pi minus that. Against
            // (0,1) the cross product is this.x, so the result is a clockwise compass bearing:
            // (1,0) gives pi/2 and (-1,0) gives 3pi/2.
            double angle = Math.acos( this.getDot(that) / ( this.getLength() * that.getLength() ) );

            if (this.getCross(that) < 0.0)
            {
                angle = 2 * Math.PI - angle;
            }
            return angle;
        }

        public double getDot(Vect that)
        {
            return this.x * that.x + this.y * that.y;
        }

        public double getCross(Vect that)
        {
            return this.x * that.y - this.y * that.x;
        }
    }

    public boolean shootAt(AdvancedRobot bot, double xPredict, double yPredict, double bulletPower)
    {
        Vect v = new Vect(bot.getX(), bot.getY(), xPredict, yPredict);
        // Turning left by the gun heading minus the target bearing, normalized to -pi..pi, takes
        // the shorter way onto the bearing.
        bot.setTurnGunLeftRadians(Utils.normalRelativeAngle
                (bot.getGunHeadingRadians() - v.getAngle(new Vect(0,0,0,1 ))));
        if(Math.abs(bot.getGunHeadingRadians() - v.getAngle(new Vect(0,0,0,1 ))) < 0.1)
        {
            bot.fire(bulletPower);
        }

        return false;
    }

    public boolean setGoto(AdvancedRobot bot, double xTarget, double yTarget, double targetRange)
    {
        // Unit vector along the robot's heading.
        Vect direction = new Vect(0, 0, Math.sin(bot.getHeadingRadians()), Math.cos(bot.getHeadingRadians()));

        Vect toPoint = new Vect(bot.getX(), bot.getY(), xTarget, yTarget);


        // A negative cross product puts the target to the right, and a negative dot product puts
        // it behind, where the robot turns its rear toward it and backs up. For example, heading
        // north with the target south-east gives a left turn of pi - 3pi/4 = pi/4, then setBack.
        if(direction.getCross(toPoint) < 0.0)
        {
            if(direction.getDot(toPoint) < 0.0)
            {
                bot.setTurnLeftRadians(Math.PI - toPoint.getAngle(direction));
            }
            else
            {
                bot.setTurnRightRadians(toPoint.getAngle(direction));
            }
        }
        else
        {
            if(direction.getDot(toPoint) < 0.0)
            {
                bot.setTurnRightRadians(Math.PI - direction.getAngle(toPoint));
            }
            else
            {
                bot.setTurnLeftRadians(direction.getAngle(toPoint));
            }
        }

        // The full straight-line distance is reissued on every call, so the move length is
        // recomputed while the turn is still in progress.
        if(direction.getDot(toPoint) < 0.0)
        {
            bot.setBack(getDistance(bot.getX(), bot.getY(), xTarget, yTarget));
        }
        else
        {
            bot.setAhead(getDistance(bot.getX(), bot.getY(), xTarget, yTarget));
        }


        if(getDistance(bot.getX(), bot.getY(), xTarget, yTarget) <= targetRange)
        {
            return true;
        }
        return false;
    }

    public void onPaint(Graphics2D g) {
        g.setColor(Color.green);
        g.drawOval((int) predx - 10, (int) predy - 10, 20, 20);
    }

    public void onScannedRobot(ScannedRobotEvent e) {
        velocity = e.getVelocity();
        angle = e.getHeadingRadians();
        radarTick = true;

        // Absolute bearing is own heading plus relative bearing, and the enemy position is
        // projected along it.
        enemyx = getX() + Math.sin(Utils.normalAbsoluteAngle(
                e.getBearingRadians() + this.getHeadingRadians()))
                * e.getDistance();

        enemyy = getY() + Math.cos(Utils.normalAbsoluteAngle(
                e.getBearingRadians() + this.getHeadingRadians()))
                * e.getDistance();

        // Turns the radar by the normalized gap between its heading and the enemy's absolute
        // bearing.
        setTurnRadarRightRadians(Utils.normalRelativeAngle(getHeadingRadians()
                + e.getBearingRadians() - getRadarHeadingRadians()));
    }

    private double getDistance(double x1, double y1) {
        return Math.sqrt(x1 * x1 + y1 * y1);
    }
    /**
     * Euclidean distance, which is symmetric in the two points.
     */
    public static double getDistance(double x1, double y1, double x2, double y2) {
        return Math.sqrt((x2 - x1) * (x2 - x1) + (y1 - y2) * (y1 - y2));
    }
    /**
     * velocity and angle come from a scan, while velocityValue and angleValue are the signatures
     * run writes before matching.
     */
    public class DataVertex {

        public double velocity, angle, velocityValue, angleValue;

        public DataVertex(double invelocity, double inangle) {
            velocity = invelocity;
            angle = inangle;
        }
    }
}
