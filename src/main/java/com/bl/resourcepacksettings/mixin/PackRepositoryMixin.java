package com.bl.resourcepacksettings.mixin;

import com.bl.resourcepacksettings.FilteredPackResources;

import java.util.List;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.PackRepository;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hands the saved OFF sets on to every resource reload: the packs it loads come back filtered. */
@Mixin(PackRepository.class)
public class PackRepositoryMixin {
    @Inject(method = "openAllSelected", at = @At("RETURN"), cancellable = true)
    private void resourcepacksettings$hideDisabled(CallbackInfoReturnable<List<PackResources>> cir) {
        cir.setReturnValue(FilteredPackResources.wrap(cir.getReturnValue()));
    }
}
