/*
 * Times the steps of one run with the wall clock. startStopWatch fixes the start, each addPoint
 * measures from the previous point, and print adds the total measured at call time.
 */
package kd.occ.ocpos.common.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Times the steps of one run. Each point records the milliseconds since the previous point (or
 * the start); print gives the total and every point, e.g.
 * "促销耗时 共15ms: 过滤并计算优惠条件 12ms, 计算优惠结果 3ms".
 */
public class StopWatchEntity {

    private final String name;

    private final long startTime;

    /**
     * Each addPoint moves lastTime forward, so the next point measures only its own step.
     */
    private long lastTime;

    private final List<String> points = new ArrayList<>();

    private StopWatchEntity(String name) {
        this.name = name;
        this.startTime = System.currentTimeMillis();
        this.lastTime = startTime;
    }

    /**
     * Starts a watch named name.
     */
    public static StopWatchEntity startStopWatch(String name) {
        return new StopWatchEntity(name);
    }

    /**
     * Records a point named pointName on sw.
     */
    public static void addPoint(String pointName, StopWatchEntity sw) {
        // System.currentTimeMillis is the wall clock, so a clock change between points shows up in
        // the durations.
        long now = System.currentTimeMillis();
        sw.points.add(pointName + " " + (now - sw.lastTime) + "ms");
        sw.lastTime = now;
    }

    /**
     * The total time of sw so far and its points, in the order they were added.
     */
    public static String print(StopWatchEntity sw) {
        // The total runs up to the moment print is called, so it can be more than the sum of the
        // points. Points of 12ms and 3ms, printed 2ms after the last one, give a total of 17ms.
        // With no points, the text ends with the colon and a space.
        long total = System.currentTimeMillis() - sw.startTime;
        return sw.name + " 共" + total + "ms: " + String.join(", ", sw.points);
    }
}
