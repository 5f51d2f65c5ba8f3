package com.ralsaro.transitionsbackport;

public final class R {
    public static final class attr {
        public static final int duration = 2130771969;
        public static final int fadingMode = 2130772063;
        public static final int fromScene = 2130772276;
        public static final int interpolator = 2130771971;
        public static final int startDelay = 2130772274;
        public static final int targetId = 2130772279;
        public static final int toScene = 2130772277;
        public static final int transition = 2130772275;
        public static final int transitionOrdering = 2130772278;
    }

    public static final class id {
        public static final int current_scene = 2131558404;

        //Fade
        public static final int fade_in = 2131558448;
        public static final int fade_in_out = 2131558449;
        public static final int fade_out = 2131558450;

        //TransitionSet
        public static final int sequential = 2131558464;
        public static final int together = 2131558465;
    }

    public static final class styleable {
        public static final int[] Animator = new int[]{2130771971};
        public static final int Animator_interpolator = 0;

        //Fade
        public static final int[] Fade = new int[]{2130772063};
        public static final int Fade_fadingMode = 0;

        //Transition
        public static final int[] Transition = new int[]{2130771969, 2130771971, 2130772274};
        public static final int Transition_duration = 0; //Indexes
        public static final int Transition_interpolator = 1;
        public static final int Transition_startDelay = 2;

        //TransitionManager
        public static final int[] TransitionManager = new int[]{2130772275, 2130772276, 2130772277};
        public static final int TransitionManager_transition = 0; //Transition
        public static final int TransitionManager_fromScene = 1; //Scene
        public static final int TransitionManager_toScene = 2; //Scene

        //TransitionSet
        public static final int[] TransitionSet = new int[]{2130772278};
        public static final int TransitionSet_transitionOrdering = 0; //TransitionSet

        public static final int[] TransitionTarget = new int[]{2130772279};
        public static final int TransitionTarget_targetId = 0;
    }
}
