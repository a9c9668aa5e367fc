package com.peldebex.nawaf.yugiohdeckbuilder;

/**
 * Urls of a shared deck's cover: the picture of one of its cards, stored on the deck server in three formats.
 */
public class CardImageUrls {
    public static class ImageUrlBuilder {
        private static final String BASE = "http://deckserver.example/ygodeck/images/cards_HQ/";

        public static String jpgUrl(int imageId) {
            return BASE + imageId + ".jpg";
        }

        public static String pngUrl(int imageId) {
            return BASE + imageId + ".png";
        }

        public static String jpegUrl(int imageId) {
            return BASE + imageId + ".jpeg";
        }
    }
}
