package stubserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Distances and route drawing for the stand-in server. Points are {lat, log} in degrees.
 */
class Geo {
	static final double SPEED_KMH = 50;

	static double km(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLog = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLog / 2) * Math.sin(dLog / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	static double length(List<double[]> pts) {
		double sum = 0;
		for (int i = 1; i < pts.size(); i++)
			sum += km(pts.get(i - 1), pts.get(i));
		return sum;
	}

	/** Whole minutes to drive the distance at SPEED_KMH; at least 1 for any distance. */
	static int minutes(double km) {
		return km <= 0 ? 0 : (int) Math.max(1, Math.round(km / SPEED_KMH * 60));
	}

	/**
	 * A line through the stops: each leg goes through a midpoint pushed sideways by bend times the
	 * leg's length (0 = straight), with a point halfway to and from it.
	 */
	static List<double[]> path(List<double[]> stops, double bend) {
		List<double[]> pts = new ArrayList<double[]>();
		for (int i = 1; i < stops.size(); i++) {
			double[] a = stops.get(i - 1), b = stops.get(i);
			double[] mid = { (a[0] + b[0]) / 2 - bend * (b[1] - a[1]), (a[1] + b[1]) / 2 + bend * (b[0] - a[0]) };
			pts.add(a);
			pts.add(between(a, mid));
			pts.add(mid);
			pts.add(between(mid, b));
		}
		pts.add(stops.get(stops.size() - 1));
		return pts;
	}

	static double[] between(double[] a, double[] b) {
		return new double[] { (a[0] + b[0]) / 2, (a[1] + b[1]) / 2 };
	}

	/** Shortest distance in km from p to the line through pts (flat projection around p). */
	static double kmToLine(double[] p, List<double[]> pts) {
		if (pts.size() == 1)
			return km(p, pts.get(0));
		double kx = 111.32 * Math.cos(Math.toRadians(p[0])), ky = 110.57, best = Double.MAX_VALUE;
		for (int i = 1; i < pts.size(); i++) {
			double ax = (pts.get(i - 1)[1] - p[1]) * kx, ay = (pts.get(i - 1)[0] - p[0]) * ky;
			double bx = (pts.get(i)[1] - p[1]) * kx, by = (pts.get(i)[0] - p[0]) * ky;
			double dx = bx - ax, dy = by - ay, len2 = dx * dx + dy * dy;
			double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len2));
			best = Math.min(best, Math.hypot(ax + t * dx, ay + t * dy));
		}
		return best;
	}

	/** The part of the line still ahead of p: from its nearest point to the end. */
	static List<double[]> ahead(double[] p, List<double[]> pts) {
		int nearest = 0;
		for (int i = 1; i < pts.size(); i++)
			if (km(p, pts.get(i)) < km(p, pts.get(nearest)))
				nearest = i;
		List<double[]> rest = new ArrayList<double[]>();
		rest.add(p);
		rest.addAll(pts.subList(nearest, pts.size()));
		return rest;
	}
}
