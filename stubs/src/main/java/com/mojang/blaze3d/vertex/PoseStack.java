// Stand-in for Minecraft's PoseStack: a stack of poses, each a translation and a scale kept as plain numbers.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    /** Each pose is {translateX, translateY, translateZ, scaleX, scaleY, scaleZ}. */
    private final Deque<double[]> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.add(new double[] {0, 0, 0, 1, 1, 1});
    }

    /** pushPose: a copy of the current pose goes on top. */
    public void m_85836_() {
        poses.addLast(poses.getLast().clone());
    }

    /** translate, in the current pose's scaled units. */
    public void m_85837_(double x, double y, double z) {
        double[] pose = poses.getLast();
        pose[0] += pose[3] * x;
        pose[1] += pose[4] * y;
        pose[2] += pose[5] * z;
    }

    /** scale */
    public void m_85841_(float x, float y, float z) {
        double[] pose = poses.getLast();
        pose[3] *= x;
        pose[4] *= y;
        pose[5] *= z;
    }

    /** popPose */
    public void m_85849_() {
        poses.removeLast();
    }

    /** translate(float, float, float) */
    public void m_252880_(float x, float y, float z) {
        m_85837_(x, y, z);
    }
}
