/*
 * Runs over a list of module classes and returns new instances of the ones to install. Candidates
 * that are untagged or carry ModuleMarker are each kept if holds passes; tagged ones are grouped
 * by tag, and choose keeps one per group. holds reads the device's vendor and ownerships, the
 * running API level and, for RequiresFlag, the stored Features setting. The result lists the
 * always-taken modules first, in candidate order, then one module per tag in the order the tags
 * first appear.
 */
package net.quaritor.mobicontrol.module;

import android.os.Build;

import com.google.common.base.Optional;
import com.google.inject.Module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.quaritor.mobicontrol.device.DeviceInfo;
import net.quaritor.mobicontrol.settings.SecureStorage;
import net.quaritor.mobicontrol.settings.SettingKey;

/**
 * Picks the feature modules that fit the device. A module holds when its annotations do:
 * {@link MinApiLevel}, {@link RequiresVendor}, {@link OwnershipRequirement} (any one ownership) and
 * {@link RequiresFlag}. A module with no {@link FeatureTag}, or with {@link ModuleMarker}, is taken
 * when it holds; of the modules of one tag that hold, the most specific is taken (ownership, then
 * vendor, then the highest API level), and the tag's {@link DefaultModule} when none holds.
 */
public class ModuleSelector {
    /**
     * Section of the stored per-feature switches, keyed by FeatureTag value.
     */
    public static final String FEATURES_SECTION = "Features";

    private final DeviceInfo device;
    private final SecureStorage settings;

    public ModuleSelector(final DeviceInfo device, final SecureStorage settings) {
        this.device = device;
        this.settings = settings;
    }

    public List<Module> select(final List<Class<? extends Module>> candidates) {
        final List<Class<? extends Module>> taken = new ArrayList<>();
        // LinkedHashMap keeps the tags in first-seen order, so the result order is stable for a
        // given candidate list.
        final Map<String, List<Class<? extends Module>>> byTag = new LinkedHashMap<>();
        for (final Class<? extends Module> candidate : candidates) {
            final FeatureTag tag = candidate.getAnnotation(FeatureTag.class);
            // A ModuleMarker module is judged on its own even when tagged and is never grouped, so
            // it neither competes with nor displaces the module chosen for its tag.
            if (tag == null || candidate.isAnnotationPresent(ModuleMarker.class)) {
                if (holds(candidate)) {
                    taken.add(candidate);
                }
            } else {
                if (!byTag.containsKey(tag.value())) {
                    byTag.put(tag.value(), new ArrayList<Class<? extends Module>>());
                }
                byTag.get(tag.value()).add(candidate);
            }
        }
        for (final List<Class<? extends Module>> modules : byTag.values()) {
            final Optional<Class<? extends Module>> chosen = choose(modules);
            if (chosen.isPresent()) {
                taken.add(chosen.get());
            }
        }
        final List<Module> instances = new ArrayList<>();
        for (final Class<? extends Module> module : taken) {
            try {
                // Each module needs a reachable no-argument constructor; if it is missing or
                // unreachable, selection stops with IllegalStateException.
                instances.add(module.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Can't create module " + module.getName(), e);
            }
        }
        return instances;
    }

    private Optional<Class<? extends Module>> choose(final List<Class<? extends Module>> modules) {
        Class<? extends Module> best = null;
        Class<? extends Module> fallback = null;
        for (final Class<? extends Module> module : modules) {
            // The strict comparison keeps the earlier module on a tie, so list order decides among
            // equally specific modules.
            if (holds(module) && (best == null || specificity(module) > specificity(best))) {
                best = module;
            }
            // The fallback is used whether or not it holds; if several modules of a tag carry
            // DefaultModule, the last one listed wins.
            if (module.isAnnotationPresent(DefaultModule.class)) {
                fallback = module;
            }
        }
        // The result is empty when no module holds and the tag has no default, and the feature
        // then gets no module.
        return Optional.fromNullable(best == null ? fallback : best);
    }

    private boolean holds(final Class<? extends Module> module) {
        final MinApiLevel minApiLevel = module.getAnnotation(MinApiLevel.class);
        final RequiresVendor vendor = module.getAnnotation(RequiresVendor.class);
        final OwnershipRequirement ownership = module.getAnnotation(OwnershipRequirement.class);
        final RequiresFlag flag = module.getAnnotation(RequiresFlag.class);
        // Every present annotation must pass and a missing one passes; the ownership check passes
        // when the device has at least one listed ownership.
        return (minApiLevel == null || Build.VERSION.SDK_INT >= minApiLevel.value())
                && (vendor == null || vendor.value() == device.getVendor())
                && (ownership == null || !Collections.disjoint(Arrays.asList(ownership.value()), device.getOwnerships()))
                && (flag == null || flag.value() == isFlagOn(module.getAnnotation(FeatureTag.class)));
    }

    private boolean isFlagOn(final FeatureTag tag) {
        // No tag, or no stored value, counts as on. Example: RequiresFlag(true) holds unless
        // Features/<tag> is stored false, while RequiresFlag(false) holds only when it is stored
        // false.
        return tag == null || settings.getValue(SettingKey.create(FEATURES_SECTION, tag.value())).getBoolean().or(true);
    }

    /**
     * Ownership outweighs vendor, and vendor outweighs any API level.
     */
    private static int specificity(final Class<? extends Module> module) {
        final MinApiLevel minApiLevel = module.getAnnotation(MinApiLevel.class);
        // Example: ownership plus vendor with no level gives 3000, vendor with MinApiLevel(21)
        // gives 1021, and MinApiLevel(28) alone gives 28, so the first is chosen when all three
        // hold.
        return (module.isAnnotationPresent(OwnershipRequirement.class) ? 2000 : 0)
                + (module.isAnnotationPresent(RequiresVendor.class) ? 1000 : 0)
                + (minApiLevel == null ? 0 : minApiLevel.value());
    }
}
