/*
 * A Robocode robot that keeps its radar locked on one opponent and aims where that opponent is
 * predicted to be when a bullet arrives. run() stores the battlefield size and sets up the
 * independent gun and radar, then spins the radar until a scan arrives. Each scan then aims, fires
 * and steers. The static fields persist between rounds and carry the enemy's last heading and
 * speed from one scan to the next. fireField must be set in run() before any scan uses it.
 */
package gh.micro;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import robocode.AdvancedRobot;
import robocode.RadarTurnCompleteCondition;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.WinEvent;
import robocode.util.Utils;

public class GrubbmThree extends AdvancedRobot {
	static final double WALL_MARGIN = 17;
	static final double DWALL_MARGIN = WALL_MARGIN * 2;

	static double oldHeading, oldSpeed;
	static double fieldWidth;
	static double fieldHeight;
	static Rectangle2D.Double fireField;
	static double wobble = .2;
	static Point2D.Double myNextPos = new Point2D.Double();

	public void run() {
		setColors(Color.red,Color.yellow,Color.red);
		fieldWidth = getBattleFieldWidth();
		fieldHeight = getBattleFieldHeight();
		fireField = new Rectangle2D.Double(0, 0, fieldWidth, fieldHeight);
		setAdjustGunForRobotTurn(true);
		setAdjustRadarForGunTurn(true);
		while (true) {
			// The infinite sweep only runs until a scan arrives, because each scan replaces it
			// with a finite radar turn.
			turnRadarRight(Double.NEGATIVE_INFINITY);
		}		
	}

	public void onScannedRobot(ScannedRobotEvent event) {
		double gunTurn, bodyTurn;
		double absBearing = getHeadingRadians()+event.getBearingRadians();
		// Turning 2.2 times the offset carries the radar past the enemy, so the next sweep still
		// crosses it; an offset of 0.1 rad gives a 0.22 rad turn.
		setTurnRadarRightRadians(2.2 * Utils.normalRelativeAngle(absBearing - getRadarHeadingRadians()));

		// Bullet power is capped so the robot keeps 0.1 energy, and drops to 1.9 beyond 200 units.
		double firePower = Math.min(getEnergy()-.1, (event.getDistance() > 200) ? 1.9 : 3);

		Point2D.Double nextTickEP = new Point2D.Double();
		// Robocode headings run clockwise from north, so sin gives the x step and cos the y step.
		myNextPos.setLocation(getX() + Math.sin(getHeadingRadians()) * getVelocity(), getY() + Math.cos(getHeadingRadians()) * getVelocity());
		double enemyX = getX()+Math.sin(absBearing)*event.getDistance(); 
		double enemyY = getY()+Math.cos(absBearing)*event.getDistance();

		double enemyHeading = event.getHeadingRadians();
		// The heading and speed changes since the last scan are taken as the enemy's per-tick turn
		// and acceleration.
		double headingDelta = enemyHeading - oldHeading;
		oldHeading = enemyHeading;

		double enemyVelocity = event.getVelocity();
		double speedDelta = Math.min(1, Math.max(enemyVelocity-oldSpeed,-1));
		oldSpeed = enemyVelocity;

		// Project the enemy's path tick by tick (constant turn rate and acceleration)
		// until a bullet fired now would reach the predicted position.
		long cycleCount = -1;
		// Each pass adds one tick. The loop stops once a bullet, counting 18 units less distance,
		// would need no more ticks than were projected.
		do {
			enemyX += Math.sin(enemyHeading) * enemyVelocity;
			enemyY += Math.cos(enemyHeading) * enemyVelocity;

			enemyHeading += headingDelta;
			// Projected speed stays within plus or minus 8, the robot speed limit.
			enemyVelocity = Math.min(Rules.MAX_VELOCITY, Math.max(enemyVelocity+speedDelta, -Rules.MAX_VELOCITY));

			cycleCount++;

			if (!fireField.contains(enemyX, enemyY)) {
				nextTickEP.setLocation(warpPoint(enemyX, enemyY));
				if (cycleCount > 9) {
					// Bullet speed is 20 minus 3 times power, so the power is solved from the
					// speed needed. A distance of 318 over 20 ticks needs speed 15, giving power
					// 5/3.
					firePower = 20 - ((nextTickEP.distance(myNextPos) - 18) / cycleCount);
					firePower = Math.min(getEnergy()-.1, firePower / 3);
				}				
				break;
			}				
			nextTickEP.setLocation(enemyX, enemyY);

		} while (Math.round((nextTickEP.distance(myNextPos) - 18) / Rules.getBulletSpeed(firePower)) > cycleCount);
		nextTickEP.setLocation(warpPoint(enemyX, enemyY));
		// Subtracting atan2 from pi/2 turns a math angle into a compass heading.
		double gunAngle = Math.PI/2 - Math.atan2((nextTickEP.y - myNextPos.getY()), (nextTickEP.x - myNextPos.getX()));

		setTurnGunRightRadians(gunTurn = Utils.normalRelativeAngle(gunAngle - getGunHeadingRadians()));

		// The robot fires only within 350 units, with a cool gun and the gun within 0.35 rad of
		// its aim.
		if (event.getDistance() <= 350 && firePower > 0 && getGunHeat() == 0 && Math.abs(gunTurn) < .35)
			setFire(firePower);

		bodyTurn = Utils.normalRelativeAngle(gunAngle - getHeadingRadians());
		
		// Every sixth tick, once the body has nearly finished turning, the wobble changes side.
		if (getTime() % 6 == 0 && Math.abs(getTurnRemainingRadians()) < 2.0 * Rules.getTurnRateRadians(getVelocity())) wobble = -wobble;
		
		// atan(tan) folds the turn into a half turn, so the robot turns the short way. The sign of
		// the cosine then chooses whether it drives forward or backward.
		setTurnRightRadians(Math.atan(Math.tan(Utils.normalRelativeAngle(bodyTurn += wobble))));
		setAhead(Double.POSITIVE_INFINITY * Math.cos(bodyTurn));
	}
	
	// Clamps a point so it stays DWALL_MARGIN away from every wall.
	public Point2D.Double warpPoint(double x, double y) {
		Point2D.Double p = new Point2D.Double();
		// On an 800-wide field, x = 5 becomes 34 and x = 790 becomes 766.
		p.x = Math.min(fieldWidth - DWALL_MARGIN, Math.max(DWALL_MARGIN, x));
		p.y = Math.min(fieldHeight - DWALL_MARGIN, Math.max(DWALL_MARGIN, y));
		return p;
	}

	public void onWin(WinEvent event) {
		setTurnGunRight(Double.POSITIVE_INFINITY);
		setTurnRadarLeft(Double.POSITIVE_INFINITY);
		setTurnRight(10);
		ahead(10);
		waitFor(new RadarTurnCompleteCondition(this));
	}
}
