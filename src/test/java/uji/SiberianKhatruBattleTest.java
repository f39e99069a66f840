/*
 * Runs two real battles once, before any test: ten rounds against SpinBot and three against
 * SittingDuck, each on an 800 by 600 field and each watched by its own Record. The engine feeds
 * every turn to the Record, which sums the distance driven, counts live turns and turns with the
 * radar near the enemy, collects the robot's bullets, and keeps the final results. The battle
 * tests only read those static Records, so they depend on fight having filled them. The painting
 * test uses no engine.
 */
package uji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.BattleErrorEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.BulletState;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.RobotState;
import robocode.util.Utils;

/** Battles of the robot in Robocode's engine, on the Robocode home that the build lays out. */
public class SiberianKhatruBattleTest {

    /** What one battle showed, turn by turn; the robot is index 0, its enemy index 1. */
    static class Record extends BattleAdaptor {
        final List<String> errors = new ArrayList<>();
        final Set<String> fired = new HashSet<>(), hit = new HashSet<>();
        final Set<Double> powers = new HashSet<>();
        BattleResults[] results;
        double driven;
        int turns, radarOnEnemy, lastRound = -1;
        IRobotSnapshot last;

        @Override
        public void onTurnEnded(TurnEndedEvent event) {
            int round = event.getTurnSnapshot().getRound();
            IRobotSnapshot me = event.getTurnSnapshot().getRobots()[0];
            IRobotSnapshot enemy = event.getTurnSnapshot().getRobots()[1];
            // Distance counts only when the previous snapshot is from the same round, so the jump
            // to a new start position between rounds is skipped. Because lastRound starts at -1,
            // the first turn adds nothing, and last is set before it is ever read. Distance stops
            // adding up once the enemy is dead.
            if (round == lastRound && enemy.getState() != RobotState.DEAD) {
                driven += Math.hypot(me.getX() - last.getX(), me.getY() - last.getY());
            }
            last = me;
            lastRound = round;
            if (me.getState() != RobotState.DEAD && enemy.getState() != RobotState.DEAD) {
                turns++;
                // Passing x first to atan2 gives the bearing clockwise from north, as Robocode
                // headings are measured; an enemy due east gives π/2.
                double bearing = Math.atan2(enemy.getX() - me.getX(), enemy.getY() - me.getY());
                // normalRelativeAngle folds the difference into -π..π, so a radar at 350° and a
                // bearing of 10° count as 20° apart and pass the 45° test.
                if (Math.abs(Utils.normalRelativeAngle(me.getRadarHeading() - bearing)) < Math.PI / 4) {
                    radarOnEnemy++;
                }
            }
            for (IBulletSnapshot bullet : event.getTurnSnapshot().getBullets()) {
                if (bullet.getOwnerIndex() == 0) {
                    // The key joins the round and the bullet id, so the same id in two rounds
                    // counts as two bullets. A bullet seen on many turns is stored once, because
                    // sets drop duplicates.
                    String id = round + "/" + bullet.getBulletId();
                    fired.add(id);
                    powers.add(bullet.getPower());
                    // A bullet is marked as a hit on any turn its state is HIT_VICTIM, so hit
                    // always holds a subset of fired.
                    if (bullet.getState() == BulletState.HIT_VICTIM) {
                        hit.add(id);
                    }
                }
            }
        }

        @Override
        public void onBattleCompleted(BattleCompletedEvent event) {
            results = event.getIndexedResults();
        }

        @Override
        public void onBattleError(BattleErrorEvent event) {
            errors.add(event.getError());
        }
    }

    static Record spinBot, sittingDuck;

    @BeforeClass
    public static void fight() {
        RobocodeEngine engine = new RobocodeEngine(new File("target/robocode"));
        spinBot = battle(engine, "sample.SpinBot", 10);
        sittingDuck = battle(engine, "sample.SittingDuck", 3);
        engine.close();
    }

    static Record battle(RobocodeEngine engine, String enemy, int rounds) {
        Record record = new Record();
        // The listener is added just before the run and removed just after, so each Record sees
        // only its own battle. Passing true makes runBattle wait until the battle ends, so results
        // are already set when it returns.
        engine.addBattleListener(record);
        engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600),
                engine.getLocalRepository("uji.SiberianKhatru*," + enemy)), true);
        engine.removeBattleListener(record);
        return record;
    }

    @Test
    public void itFightsAndBeatsSpinBot() {
        assertEquals(new ArrayList<String>(), spinBot.errors);
        assertEquals("uji.SiberianKhatru*", spinBot.results[0].getTeamLeaderName());
        assertEquals(1, spinBot.results[0].getRank());
    }

    @Test
    public void itKeepsDrivingToNewDestinations() {
        // one destination lies at most 300 px away, so a robot that stopped picking new ones would soon stand still
        assertTrue(sittingDuck.driven + " px in " + sittingDuck.turns + " turns", sittingDuck.driven > 3 * sittingDuck.turns);
    }

    @Test
    public void itsRadarStaysOnTheEnemy() {
        // The radar must point within 45° of the enemy on more than 70% of the turns on which both
        // robots are alive.
        assertTrue(spinBot.radarOnEnemy + " of " + spinBot.turns, spinBot.radarOnEnemy > 0.7 * spinBot.turns);
    }

    @Test
    public void itsPower2BulletsHit() {
        assertEquals(3, sittingDuck.results[0].getFirsts());
        assertTrue(sittingDuck.results[0].getBulletDamage() >= 250);
        // Every bullet the robot fired against SittingDuck had power 2.
        assertEquals(Collections.singleton(2.0), sittingDuck.powers);
        // More than 4% of the robot's distinct bullets against SpinBot must hit.
        assertTrue(spinBot.hit.size() + " of " + spinBot.fired.size(), spinBot.hit.size() > 0.04 * spinBot.fired.size());
    }

    @Test
    public void itPaintsThePredictedPoint() {
        SiberianKhatru robot = new SiberianKhatru();
        robot.predx = 50;
        robot.predy = 40;
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        robot.onPaint(image.createGraphics());
        // With the predicted point at (50, 40), green must appear 10 px to its right and 10 px
        // above it in image coordinates. The point itself stays black, the colour a new
        // TYPE_INT_RGB image starts with.
        assertEquals(Color.green.getRGB(), image.getRGB(60, 40));
        assertEquals(Color.green.getRGB(), image.getRGB(50, 30));
        assertEquals(Color.black.getRGB(), image.getRGB(50, 40));
    }
}
