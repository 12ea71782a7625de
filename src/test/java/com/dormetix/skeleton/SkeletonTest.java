/*
 * Tests of the skeleton path: the codes SkeletonTool returns, the detection loop that sends each
 * frame's joints to a TvGame over UDP on the loopback address, and the coordinate changes of
 * TransformSkeleton. The detection test adds the TV as provider 0 by hand instead of searching,
 * then reads back the JSON the TV received.
 */
package com.dormetix.skeleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;

import com.bytedance.labcv.effectsdk.BefSkeletonInfo;
import com.fentaria.tv.TvGame;
import com.fentaria.udp_searcher.ImiConst;
import com.fentaria.udp_searcher.ImiUDPGameSearcher;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SkeletonTest {

    @Test
    public void skeletonToolPassesTheNativeCodes() {
        Context context = RuntimeEnvironment.getApplication();
        // Expected codes: 0 from SetTargetNum and Create, nonzero from CheckLicense.
        assertEquals(0, SkeletonTool.SetTargetNum(context, 2));
        assertEquals(0, SkeletonTool.Create(context, "env"));
        assertNotEquals(0, SkeletonTool.CheckLicense(context, "env"));
        SkeletonTool.Destroy(context);
    }

    @Test
    public void detectionSendsEachFrameToTheTv() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder recorder = new Recorder();
        ImiUDPGameSearcherHelper helper = ImiUDPGameSearcherHelper.Instance();
        TvGame tv = new TvGame("TV", "127.0.0.1");
        tv.start();
        try {
            helper.Start(activity, recorder);
            helper.searcher.providers.add(new ImiUDPGameSearcher.GameProvider("127.0.0.1",
                    ImiConst.COMMON_PROVIDER_LISTENER_PORT, "TV", null));
            helper.ConnectProvider(0);
            assertEquals("connect", recorder.next());

            // Init fails with the toast, yet a detector object must exist, since detection still
            // runs and sends frames.
            helper.initSkeleton();
            assertEquals("Skeleton Initialization failed", ShadowToast.getTextOfLatestToast());
            assertNotNull(helper.mSkeletonDetector);
            helper.startDetectSkeleton();
            // Waits up to 5 s for the first message with the joints header; done is set right
            // after it arrives.
            String joints = Recorder.awaitMessage(tv, "hjimi.joints");
            helper.done = true;
            // The header is cut off by its length and the rest is parsed as JSON: an 8 by 6 frame
            // with no skeleton still carries a pointsArray of 56 values.
            NativeBefSkeletonInfo frame = new Gson().fromJson(joints.substring("hjimi.joints".length()),
                    NativeBefSkeletonInfo.class);
            assertEquals(8, frame.width);
            assertEquals(6, frame.height);
            assertEquals(0, frame.num);
            assertEquals(56, frame.pointsArray.length);

            // Two calls with rotation 1 give exactly one rotation callback, and the empty poll
            // shows the repeat is not reported.
            helper.DetectSkeleton(NativeDetectSkeleton.getData(), 8, 6, 1);
            helper.DetectSkeleton(NativeDetectSkeleton.getData(), 8, 6, 1);
            assertEquals("rotation 1", recorder.next());
            assertNull(recorder.events.poll());
        } finally {
            helper.Stop();
            tv.close();
        }
    }

    private static BefSkeletonInfo onePoint(float x, float y) {
        return new BefSkeletonInfo(new BefSkeletonInfo.Skeleton[] {new BefSkeletonInfo.Skeleton(
                new BefSkeletonInfo.SkeletonPoint[] {new BefSkeletonInfo.SkeletonPoint(x, y)})});
    }

    @Test
    public void transformSkeletonMirrorsFlipsAndSwaps() {
        ImiUDPGameSearcherHelper helper = new ImiUDPGameSearcherHelper();
        BefSkeletonInfo info = onePoint(100, 50);
        // For 640 by 480 with the first two flags set, (100, 50) becomes (50, 540): the new x is
        // the old y, and the new y is 640 − 100.
        helper.TransformSkeleton(info, 640, 480, true, true, false);
        BefSkeletonInfo.SkeletonPoint point = info.getSkeletons()[0].getKeypoints()[0];
        assertEquals(50, point.getX(), 0);
        assertEquals(540, point.getY(), 0);

        info = onePoint(100, 50);
        // With only the last flag set, x stays 100 and y becomes 480 − 50 = 430.
        helper.TransformSkeleton(info, 640, 480, false, false, true);
        point = info.getSkeletons()[0].getKeypoints()[0];
        assertEquals(100, point.getX(), 0);
        assertEquals(430, point.getY(), 0);
    }
}
