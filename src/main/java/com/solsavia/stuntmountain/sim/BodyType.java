package com.solsavia.stuntmountain.sim;

/** Body and fixture user data: the type code lets contacts tell what touched what. */
public class BodyType {
    public static final short TERRAIN = 1;
    public static final short HEAD = 2;
    public static final short TORSO = 3;
    public static final short SKI = 4;
    public static final short PROP = 5;
    public static final short TREE = 6;
    public static final short LIMB = 7;

    public final short type;

    public BodyType(short type) {
        this.type = type;
    }

    /**
     * True only for a BodyType carrying that code; null or any other user data gives false.
     */
    public static boolean is(Object userData, short type) {
        return userData instanceof BodyType && ((BodyType) userData).type == type;
    }
}
