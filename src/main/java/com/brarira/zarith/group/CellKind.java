package com.brarira.zarith.group;

/** How a cell of a block group takes part in the physics. */
public enum CellKind {
    /** Collides and has mass. */
    SOLID(true, true),
    /** Has mass but does not collide. */
    SOFT(false, true),
    /** Neither collides nor has mass, like blocks without a collision shape. */
    LOOSE(false, false);

    /**
     * Ordinals are saved and sent, with bit 2 marking removal, so the constants keep their order
     * and number at most four.
     */
    private final boolean collides;
    private final boolean hasMass;

    CellKind(boolean collides, boolean hasMass) {
        this.collides = collides;
        this.hasMass = hasMass;
    }

    public boolean collides() {
        return collides;
    }

    public boolean hasMass() {
        return hasMass;
    }
}
