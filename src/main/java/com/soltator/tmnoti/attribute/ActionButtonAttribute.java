package com.soltator.tmnoti.attribute;

import java.io.File;

/**
 * A notice's button or logo: its text, colours, background and image.
 */
public interface ActionButtonAttribute {
    String text();

    String textColor();

    int textColorInt();

    float textSize();

    String bgColor();

    int bgColorInt();

    String bgImg();

    File bgImgFile();

    float bgRadius();

    float bgStrokeWidth();

    String bgStrokeColor();

    int bgStrokeColorInt();

    String img();

    File imgFile();
}
