package uji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import org.junit.Test;

import robocode.util.Utils;

/** The aiming and steering rules that the gun and the movement rest on. */
public class SiberianKhatruTest {

    /** The robot at (400, 300) heading north, with no energy to fire, whose gun heading the test sets, and which records the turns and moves asked of it. */
    static class Puppet extends SiberianKhatru {
        double gunHeading, turnRight, gunTurnRight, move, fired;

        @Override public double getX() { return 400; }
        @Override public double getY() { return 300; }
        @Override public double getHeadingRadians() { return 0; }
        @Override public double getGunHeadingRadians() { return gunHeading; }
        @Override public void setTurnRightRadians(double radians) { turnRight = radians; }
        /**
         * Left turns are stored as negative right turns, so turnRight is signed with clockwise
         * positive.
         */
        @Override public void setTurnLeftRadians(double radians) { turnRight = -radians; }
        @Override public void setTurnGunLeftRadians(double radians) { gunTurnRight = -radians; }
        @Override public void setAhead(double distance) { move = distance; }
        /**
         * Moving back is stored as a negative distance.
         */
        @Override public void setBack(double distance) { move = -distance; }
        @Override public void fire(double power) { fired = power; }
        @Override public void setColors(Color body, Color gun, Color radar) { }
        @Override public void setTurnRadarRightRadians(double radians) { }
        @Override public double getEnergy() { return 0; }
        @Override public double getBattleFieldWidth() { return 800; }
        @Override public double getBattleFieldHeight() { return 600; }
    }

    final SiberianKhatru robot = new SiberianKhatru();

    @Test
    public void vectAngleIsTheHeadingClockwiseFromNorthInEveryQuadrant() {
        SiberianKhatru.Vect north = robot.new Vect(0, 0, 0, 1);
        // One 3-4-5 point per quadrant; the expected angle is atan2(x, y) folded into [0, 2π).
        for (double[] point : new double[][] {{3, 4}, {3, -4}, {-3, -4}, {-3, 4}}) {
            assertEquals(Utils.normalAbsoluteAngle(Math.atan2(point[0], point[1])),
                    robot.new Vect(0, 0, point[0], point[1]).getAngle(north), 1e-9);
        }
    }

    @Test
    public void shootAtTurnsTheGunAndFiresOnlyWhenItIsWithinATenthOfARadian() {
        Puppet bot = new Puppet();
        // The target is due east of a gun facing north: the gun turns π/2 right, stored through
        // the left-turn override, and fires nothing.
        robot.shootAt(bot, 500, 300, 2);
        assertEquals(Math.PI / 2, bot.gunTurnRight, 1e-9);
        assertEquals(0, bot.fired, 0);

        // Now 0.05 rad off, under the 0.1 limit, so it fires at power 2.
        bot.gunHeading = Math.PI / 2 - 0.05;
        robot.shootAt(bot, 500, 300, 2);
        assertEquals(2, bot.fired, 0);
    }

    @Test
    public void setGotoTurnsTheShortWayAndDrivesAheadOrBack() {
        // destination: ahead-right, behind-right, behind-left, ahead-left of a robot heading north
        double[][] cases = {{500, 400, Math.PI / 4, 1}, {500, 200, -Math.PI / 4, -1},
                {300, 200, Math.PI / 4, -1}, {300, 400, -Math.PI / 4, 1}};
        for (double[] c : cases) {
            Puppet bot = new Puppet();
            // Each destination is 100 px off on both axes, about 141.4 px away, so setGoto reports
            // not arrived.
            assertFalse(robot.setGoto(bot, c[0], c[1], 16));
            assertEquals("turn to " + c[0] + "," + c[1], c[2], bot.turnRight, 1e-9);
            assertEquals("move to " + c[0] + "," + c[1], c[3] * Math.hypot(100, 100), bot.move, 1e-9);
        }
        // 10 px away is within the 16 px radius, so setGoto reports arrival.
        assertTrue(robot.setGoto(new Puppet(), 410, 300, 16));
    }

    @Test
    public void onceTheHistoryIsFullThePatternIsTheNewestSamples() {
        // The history is static and shared by all instances, so it is cleared so samples from
        // earlier tests don't enter the pattern.
        SiberianKhatru.data.clear();
        SiberianKhatru.dataStartPos = 0;
        // the enemy, 140 px east, drives 20 turns east, then 20 north, over and over; the loop stops after 1100 turns
        Puppet bot = new Puppet() {
            int turns;
            @Override public void execute() {
                angle = ++turns % 40 < 20 ? Math.PI / 2 : 0;
                // The exception is the only way out of run() here; it is caught below.
                if (turns == 1100) throw new IllegalStateException("stop");
            }
        };
        bot.angle = Math.PI / 2;
        bot.velocity = 8;
        bot.enemyx = 540;
        bot.enemyy = 300;
        try {
            bot.run();
        } catch (IllegalStateException stop) {
        }
        // it has just driven east for 20 turns, so it turns north: a bullet meets it 13 turns on
        assertEquals(540, bot.predx, 1e-6);
        // 13 turns at 8 px north: 300 + 104 = 404.
        assertEquals(300 + 13 * 8, bot.predy, 1e-6);
    }
}
