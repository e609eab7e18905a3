/*
 * Plain holder filled by NotificationService.fetch; the colors are packed ARGB ints.
 */
package com.talmefen.service.notifiction.utils;

/**
 * One notice as DlgMarqueeNew shows it.
 */
public class NoticeItemInfo {
    /** 0 left, 1 top, 2 right, any other value bottom. */
    public int position;
    public String title;
    public String content;
    public int text_color;
    public int bj_color;
    /** Background opacity, 0..1. */
    public float bj_alpha;

    @Override
    public String toString() {
        // Colors print as unpadded hex: opaque white 0xFFFFFFFF gives #ffffffff, while 0x0000FF
        // gives just #ff.
        return "NoticeItemInfo{position=" + position + ", title=" + title + ", content=" + content
                + ", text_color=#" + Integer.toHexString(text_color) + ", bj_color=#" + Integer.toHexString(bj_color)
                + ", bj_alpha=" + bj_alpha + "}";
    }
}
