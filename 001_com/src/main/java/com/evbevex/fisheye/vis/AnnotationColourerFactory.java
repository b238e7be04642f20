package com.evbevex.fisheye.vis;

import com.evbevex.fisheye.rep.Blame;

public class AnnotationColourerFactory {

    /**
     * A colourer for the blame, by age ("age"), by age and author ("ageblame") or by author
     * (anything else), already processed.
     */
    public static AnnotationColourer create(Blame blame, String mode) {
        AnnotationColourer colourer;
        if ("age".equals(mode)) {
            colourer = new AgeColourer();
        } else if ("ageblame".equals(mode)) {
            colourer = new AgeBlameColourer();
        } else {
            colourer = new BlameColourer();
        }
        if (blame == null || blame.getChunks() == null || blame.getChunks().isEmpty()) {
            colourer.processEmpty();
        } else {
            colourer.chunks = blame.getChunks();
            colourer.process();
        }
        return colourer;
    }
}
