package taldenia.mixin;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import taldenia.core.CloudVoice;
import varmite.verity.entity.verity.VerityEntity;

/** Hands Verity's phrases to the cloud voice; Verity's own voice stays silent when it takes over. */
@Mixin(targets = "varmite.verity.client.VerityVoice", remap = false)
public class VerityVoiceMixin {
    @Inject(method = "speak", at = @At("HEAD"), cancellable = true, remap = false)
    private static void taldenia$cloudVoice(String text, Player player, VerityEntity verity, CallbackInfo ci) {
        if (CloudVoice.takeOver(text, player, verity)) ci.cancel();
    }
}
