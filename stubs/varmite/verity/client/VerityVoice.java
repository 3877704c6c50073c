package varmite.verity.client;

import net.minecraft.world.entity.player.Player;
import varmite.verity.entity.verity.VerityEntity;

/** Stand-in for Verity's own voice; its speak method is the mod's hook point. */
public class VerityVoice {
    public static void speak(String text, Player player, VerityEntity verity) {
        verity.clientIsTalking = true;
        System.out.println("Verity (own voice): " + text);
        verity.clientIsTalking = false;
    }
}
