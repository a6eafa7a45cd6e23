/*
 * Builds a settings value by loading layered sources with a SettingsLoader and folding them with a
 * SettingsMerger. buildDefaults merges, in order, a class-named resource, a named resource beside
 * the requestor class, the added sources and a file in the system settings directory, then caches
 * the result. build merges the same-named user settings file on top of those defaults. Both
 * methods are synchronized because they share the cache and reset the loader's working directory.
 */
package beldetia.util.settings;

import beldetia.common.util.BasicEnvironment;
import beldetia.common.util.SystemInfo;
import beldetia.util.settings.source.StreamSettingsSource;
import beldetia.util.settings.source.StringSettingsSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * A generic Builder for Settings objects.
 *
 * Allows specifying files, streams and other sources containing persistent
 * settings storage and a means of merging individual settings objects into
 * an aggregated representation.
 *
 */
public class SettingsBuilder<T>
{
    private List<SettingsSource> sources = new LinkedList<SettingsSource>();
    private SettingsLoader<T> loader;
    private SettingsMerger<T> merger;
    /**
     * Locates the user and system settings directories; addSystemInfo replaces this default.
     */
    private SystemInfo sysinfo = new BasicEnvironment();

    private String settingsResourceName;
    private Class<?> requestorClass;
    /**
     * Cache for buildDefaults; once set, later calls return it even if sources or names change
     * afterwards.
     */
    private T sysDefault;


    /**
     * Add a settings source to search.
     */
    public SettingsBuilder<T> addSource(SettingsSource source)
    {
        sources.add(source);
        return this;
    }

    /**
     * Add a settings loader to load settings from the sources.
     */
    public SettingsBuilder<T> withLoader(SettingsLoader<T> loader)
    {
        this.loader = loader;
        return this;
    }

    /**
     * Add a settings merger to merge the settings loaded from all the sources.
     */
    public SettingsBuilder<T> withMerger(SettingsMerger<T> merger)
    {
        this.merger = merger;
        return this;
    }

    /**
     * A null name disables the user, system and class-relative file layers.
     */
    public SettingsBuilder<T> addSettingsResourceName(String n)
    {
        settingsResourceName = n;
        return this;
    }

    /**
     * For a class Foo this enables loading Foo.properties from Foo's package.
     */
    public SettingsBuilder<T> forSettingsRequestorClass(Class<?> c)
    {
        requestorClass = c;
        return this;
    }

    public SettingsBuilder<T> addSystemInfo(SystemInfo info)
    {
        sysinfo = info;
        return this;
    }

    public synchronized T build()
    {
        T settings = buildDefaults();

        if (settingsResourceName != null)
        {
            File f = new File(sysinfo.getUserSettingsDir(), settingsResourceName);
            // An empty source is the fallback, so a missing or unreadable user file loads as empty
            // settings instead of aborting the build.
            SettingsSource source = new StringSettingsSource("");
            try {
                source = new StreamSettingsSource(new FileInputStream(f));
            } catch(IOException ioe) { }

            // Relative paths the loader resolves now refer to the user directory, and it stays set
            // after build returns.
            loader.setCWD(sysinfo.getUserSettingsDir());
            // The user file is merged last, as the second argument, after every default layer.
            settings = merger.merge(settings, loader.load(source));
        }

        return settings;
    }

    public synchronized T buildDefaults()
    {
        if (sysDefault != null)
        {
            return sysDefault;
        }

        // The merger receives null as its first argument on the first merge, and null second
        // arguments whenever a layer is skipped.
        T settings = null;

        T classDefault = null;
        if (requestorClass != null)
        {
            classDefault = loader.load(new StreamSettingsSource(
                requestorClass.getResourceAsStream(requestorClass.getSimpleName() + ".properties")));
        }
        settings = merger.merge(settings, classDefault);

        T settingDefault = null;
        if (requestorClass != null && settingsResourceName != null)
        {
            // Class.getResourceAsStream resolves the name relative to the requestor class's
            // package unless it starts with '/'.
            settingDefault = loader.load(new StreamSettingsSource(requestorClass.getResourceAsStream(settingsResourceName)));

        }
        settings = merger.merge(settings, settingDefault);

        // Added sources are merged in the order they were added, after both class resource layers.
        for (SettingsSource source : sources)
        {
            settings = merger.merge(settings, loader.load(source));
        }

        // settings file in the system settings directory
        if (settingsResourceName != null)
        {
            File f = new File(sysinfo.getSystemSettingsDir(), settingsResourceName);
            SettingsSource source = new StringSettingsSource("");
            try {
                source = new StreamSettingsSource(new FileInputStream(f));
            } catch(IOException ioe) { }

            // The system directory applies only to this load; build later switches the loader to
            // the user directory.
            loader.setCWD(sysinfo.getSystemSettingsDir());
            settings = merger.merge(settings, loader.load(source));
        }

        sysDefault = settings;
        return settings;
    }
}
