package taldenia.mixin;

import dev.isxander.yacl3.api.YetAnotherConfigLib;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import taldenia.client.ExtraTab;

/**
 * Appends the "Verity JE Extra" tab to Verity's settings screen.
 *
 * The YACL screen is assembled in {@code VerityConfigUI.createYACLScreen}, which calls
 * {@code YetAnotherConfigLib.Builder.build()}. Redirecting that call lets the tab join Verity's
 * own categories through the YACL API.
 *
 * {@code remap = false}: the target classes belong to Verity and YACL, not to vanilla.
 */
@Mixin(targets = "varmite.verity.VerityConfigUI", remap = false)
public class VerityClientMixin {

    /**
     * Every build() call in createYACLScreen is replaced, so the extra category is added after
     * whatever Verity put on the builder before building.
     */
    @Redirect(
        method = "createYACLScreen",
        at = @At(
            value = "INVOKE",
            target = "Ldev/isxander/yacl3/api/YetAnotherConfigLib$Builder;build()Ldev/isxander/yacl3/api/YetAnotherConfigLib;"
        ),
        remap = false
    )
    private static YetAnotherConfigLib taldenia$addTab(YetAnotherConfigLib.Builder builder) {
        // A fresh tab is built each time the screen is created.
        return builder.category(ExtraTab.build()).build();
    }
}
