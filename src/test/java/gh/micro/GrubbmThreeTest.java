/*
 * Runs GrubbmThree in three-round battles against sample robots and checks its behaviour from
 * per-turn snapshots, plus two direct checks that need no battle. onTurnEnded folds every turn
 * into the fields: own bullet power range, first radar sweep, closest approach, gun spin after the
 * enemy dies, and radar lock time. onBattleCompleted keeps our robot's results for the tests to
 * read once run returns. Our robot is index 0, the opponent index 1.
 */
package gh.micro;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import robocode.BattleResults;
import robocode.ScannedRobotEvent;
import robocode.control.RobotTestBed;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.RobotState;
import robocode.robotinterfaces.peer.IAdvancedRobotPeer;
import robocode.util.Utils;

public class GrubbmThreeTest extends RobotTestBed<GrubbmThree> {
	IRobotSnapshot me;
	BattleResults results;
	/**
	 * minPower starts high and maxPower at zero so the first own bullet sets both; with no bullets
	 * they stay at 3 and 0.
	 */
	double firstRadar, sweep, minDistance = Double.MAX_VALUE, victorySpin, minPower = 3, maxPower;
	int lockedTurns, aliveTurns;

	public String getRobotName() {
		return "gh.micro.GrubbmThree*";
	}

	public int getNumRounds() {
		return 3;
	}

	protected void beforeInit() {
		super.beforeInit();
		// The test JVM must be given a "robots" property, copied here into ROBOTPATH.
		System.setProperty("ROBOTPATH", System.getProperty("robots"));
	}

	@Before
	public void before() {
		super.before();
	}

	@After
	public void after() {
		super.after();
	}

	public void onTurnEnded(TurnEndedEvent event) {
		IRobotSnapshot[] robots = event.getTurnSnapshot().getRobots();
		// last holds our snapshot from the previous turn, used to measure gun turning per turn.
		IRobotSnapshot enemy = robots[1], last = me;
		me = robots[0];
		// Only our own live bullets count, so explosion frames don't add to the power range.
		for (IBulletSnapshot bullet : event.getTurnSnapshot().getBullets())
			if (bullet.getOwnerIndex() == 0 && !bullet.isExplosion()) {
				minPower = Math.min(minPower, bullet.getPower());
				maxPower = Math.max(maxPower, bullet.getPower());
			}
		int turn = event.getTurnSnapshot().getTurn();
		if (turn == 1)
			firstRadar = me.getRadarHeading();
		if (turn == 2)
			sweep = Math.max(sweep, Math.abs(Utils.normalRelativeAngle(me.getRadarHeading() - firstRadar)));
		if (enemy.getState() == RobotState.DEAD) {
			// Adds the gun's absolute turn on each turn after the enemy dies; spinsGunOnWin needs
			// more than a full circle in total.
			victorySpin += Math.abs(Utils.normalRelativeAngle(me.getGunHeading() - last.getGunHeading()));
			return;
		}
		minDistance = Math.min(minDistance, Point2D.distance(me.getX(), me.getY(), enemy.getX(), enemy.getY()));
		// The first 20 turns are left out so the initial search doesn't count against lock time.
		if (turn > 20) {
			aliveTurns++;
			// atan2 of dx then dy gives a Robocode heading, 0 north and clockwise, comparable with
			// the radar heading.
			double bearing = Math.atan2(enemy.getX() - me.getX(), enemy.getY() - me.getY());
			if (Math.abs(Utils.normalRelativeAngle(bearing - me.getRadarHeading())) < Math.PI / 4)
				lockedTurns++;
		}
	}

	public void onBattleCompleted(BattleCompletedEvent event) {
		results = event.getIndexedResults()[0];
	}

	@Test
	public void entersBattleInColoursAndSweepsRadar() {
		run("sample.SittingDuck");
		assertEquals(Color.red.getRGB(), me.getBodyColor());
		assertEquals(Color.yellow.getRGB(), me.getGunColor());
		assertEquals(Color.red.getRGB(), me.getRadarColor());
		assertTrue(sweep > .5);
	}

	@Test
	public void locksRadarAndShootsStillEnemy() {
		run("sample.SittingDuck");
		assertTrue(lockedTurns > aliveTurns * .9);
		assertEquals(3, results.getFirsts());
		assertTrue(results.getBulletDamage() > 0);
	}

	@Test
	public void hitsMovingEnemy() {
		run("sample.Crazy");
		assertTrue(results.getBulletDamage() > 100);
		assertEquals(3, maxPower, 0);
		assertEquals(1.9, minPower, 0);
	}

	@Test
	public void keepsATenthOfEnergyWhenFiringAtAWall() {
		double[] power = {0};
		GrubbmThree robot = new GrubbmThree();
		// Fake peer: any call not named below returns 0.0, so heading is 0 and the robot sits at
		// (300, 300) with 0.5 energy.
		robot.setPeer((IAdvancedRobotPeer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IAdvancedRobotPeer.class}, (proxy, method, args) -> {
			switch (method.getName()) {
			case "setFire":
				power[0] = (Double) args[0];
				return null;
			case "getTime":
				return 0L;
			case "getEnergy":
				return .5;
			case "getX":
			case "getY":
				return 300.0;
			}
			return 0.0;
		}));
		// No battle runs here, so the static field sizes are set by hand.
		GrubbmThree.fieldWidth = 800;
		GrubbmThree.fieldHeight = 600;
		GrubbmThree.fireField = new Rectangle2D.Double(0, 0, 800, 600);
		robot.onScannedRobot(new ScannedRobotEvent("enemy", 100, 0, 186, 0, 8, false));
		// Power 0.4 leaves 0.1 of the 0.5 energy.
		assertEquals(.4, power[0], 1e-9);
	}

	@Test
	public void drivesAtEnemy() {
		run("sample.SittingDuck");
		assertTrue(minDistance < 40);
	}

	@Test
	public void spinsGunOnWin() {
		run("sample.SittingDuck");
		assertTrue(victorySpin > 2 * Math.PI);
	}

	@Test
	public void warpPointKeepsPointsOffTheWalls() {
		GrubbmThree.fieldWidth = 800;
		GrubbmThree.fieldHeight = 600;
		GrubbmThree robot = new GrubbmThree();
		// Out-of-range coordinates are clamped to 34 from each edge, so -50 becomes 34 and 900
		// becomes 600 − 34 = 566.
		assertEquals(new Point2D.Double(34, 566), robot.warpPoint(-50, 900));
		assertEquals(new Point2D.Double(766, 34), robot.warpPoint(1000, 0));
		assertEquals(new Point2D.Double(400, 300), robot.warpPoint(400, 300));
	}
}
