package ru.ralvotec.abi.common.gwt.client.util;

import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.UriUtils;
import com.sencha.gxt.core.client.util.IconHelper;

/**
 * Содержит в себе статические методы-функции для работы с изображениями
 * 
 */
public class ImageUtils {
        
	private ImageUtils(){
	}

    /**
     * Для данной строки с URL возвращает объект {@link ImageResource}
     * @param resource URL с адресом ресурса
     * @param width Желаемая ширина.
     * @param height Желаемая высота.
     * @return Объект ресурса с изображением.
     */
	private static ImageResource getImageResource(final String resource, int width, int height) {
		// The string goes through UriUtils.fromString before IconHelper gets it.
		return IconHelper.getImageResource(UriUtils.fromString(resource), width, height);
	}

    /**
     * Возвращает изображение с заданным адресом. Если адрес не начинается с "assets/",
     * эта приставка будет добавлена.
     * @param resource Ресурс для изображения.
     * @param width Желаемая ширина.
     * @param height Желаемая высота.
     * @return Объект ресурса с изображением.
     */
    public static ImageResource getExternalImageResource(final String resource, final int width, final int height) {
        String image = resource;
        // A null resource skips the prefix and is passed on as null.
        if (image != null) {
            // The check is case-sensitive, so "images/x.png" becomes "assets/images/x.png" while
            // "assets/x.png" is left as is.
            if (!image.startsWith("assets/")) {
                image = "assets/" + image;
            }
        }
        return getImageResource(image, width, height);
    }

    /**
     * Возвращает изображение из внешнего источника.
     * Если адрес не начинается с "assets/", эта приставка будет добавлена.
     * @param resource Адрес изображения.
     * @return Объект ресурса с изображением.
     */
    public static ImageResource getExternalImageResource(final String resource) {
        // -1 for width and height is passed unchanged to IconHelper.
        return getExternalImageResource(resource, -1, -1);
    }

}
