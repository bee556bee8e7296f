package net.dravavan.android.imsmediaplayer.mobileop3.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;

/**
 * Orders media plans for playing and downloading.
 */
public class MediaPlanUtils {

    private MediaPlanUtils() {
    }

    /**
     * Returns every entry of the plan, grouped by play block: blocks in play block sequence order
     * (ties keep the plan's order), entries of a block in plan order, rotated left by the block's
     * offset in offsets. Each block's offset then moves on by one, so a map kept between calls
     * starts every block one entry later next time. Null entries go last.
     */
    public static ArrayList<MediaInfo> sortMediaPlan(List<MediaInfo> mediaPlan, Map<Long, Integer> offsets) {
        ArrayList<MediaInfo> sorted = new ArrayList<>();
        if (mediaPlan == null) {
            return sorted;
        }
        Map<Long, List<MediaInfo>> blocks = new LinkedHashMap<>();
        int nulls = 0;
        for (MediaInfo mediaInfo : mediaPlan) {
            if (mediaInfo == null) {
                nulls++;
                continue;
            }
            List<MediaInfo> block = blocks.get(mediaInfo.getPlayBlockId());
            if (block == null) {
                block = new ArrayList<>();
                blocks.put(mediaInfo.getPlayBlockId(), block);
            }
            block.add(mediaInfo);
        }
        List<List<MediaInfo>> ordered = new ArrayList<>(blocks.values());
        Collections.sort(ordered, new Comparator<List<MediaInfo>>() {
            @Override
            public int compare(List<MediaInfo> a, List<MediaInfo> b) {
                return Integer.compare(a.get(0).getPlayBlockSequence(), b.get(0).getPlayBlockSequence());
            }
        });
        for (List<MediaInfo> block : ordered) {
            long blockId = block.get(0).getPlayBlockId();
            Integer offset = offsets.get(blockId);
            int start = offset == null ? 0 : offset % block.size();
            Collections.rotate(block, -start);
            sorted.addAll(block);
            offsets.put(blockId, (start + 1) % block.size());
        }
        for (int i = 0; i < nulls; i++) {
            sorted.add(null);
        }
        return sorted;
    }

    /**
     * A copy ordered by file size, smallest first, so small files are downloaded first.
     */
    public static ArrayList<MediaInfo> sortMediaPlanBySize(List<MediaInfo> mediaInfos) {
        ArrayList<MediaInfo> sorted = new ArrayList<>(mediaInfos);
        Collections.sort(sorted, new Comparator<MediaInfo>() {
            @Override
            public int compare(MediaInfo a, MediaInfo b) {
                return Long.compare(a.getFileSize(), b.getFileSize());
            }
        });
        return sorted;
    }
}
