package varmite.verity.entity.verity;

/** Stand-in for Verity's companion entity. */
public class VerityEntity {
    public boolean clientIsTalking;
}
