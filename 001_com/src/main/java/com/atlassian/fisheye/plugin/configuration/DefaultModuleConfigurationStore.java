/*
 * Stores each plugin module's configuration as raw bytes in its own file inside the plugin
 * directory that the injected factory reports. Reads and writes both find the file through
 * getConfigFile, which builds the name from the module's complete key. A missing file reads as
 * null rather than an error, while any other I/O failure surfaces as an unchecked exception. The
 * factory must be set through setPluginManagerFactory before either call.
 */
package com.atlassian.fisheye.plugin.configuration;

import com.atlassian.fisheye.plugin.FisheyePluginManagerFactory;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.spring.AvailableToPlugins;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.annotation.Resource;

import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Component;

/**
 * Default implementation of a {@link ModuleConfigurationStore} that writes configuration to a file in the configured plugin directory.
 *
 */
@AvailableToPlugins
@Component("moduleConfigurationStore")
public class DefaultModuleConfigurationStore implements ModuleConfigurationStore
{
    private FisheyePluginManagerFactory pluginManagerFactory;

    public byte[] getConfiguration(ModuleDescriptor descriptor)
    {
        FileInputStream is = null;
        try
        {
            is = new FileInputStream(getConfigFile(descriptor));

            // Reads the whole file into memory in one go.
            return IOUtils.toByteArray(is);
        }
        catch (FileNotFoundException e)
        {
            //ignore, just return null
        }
        catch (IOException e)
        {
            // Read failures other than a missing file surface unchecked, with the module's
            // complete key in the message.
            throw new RuntimeException("Error reading configuration for module " + descriptor.getCompleteKey());
        }
        finally
        {
            // Runs on every path, including the missing-file case where the stream is still null.
            IOUtils.closeQuietly(is);
        }

        //no configuration found, return null
        return null;
    }

    public void putConfiguration(ModuleDescriptor descriptor, byte[] configuration)
    {
        FileOutputStream os = null;
        try
        {
            // Creates the file or truncates an existing one, so each write replaces the previous
            // configuration entirely.
            os = new FileOutputStream(getConfigFile(descriptor));

            os.write(configuration);

        }
        catch (IOException e)
        {
            throw new RuntimeException("Error writing configuration for module " + descriptor.getCompleteKey());
        }
        finally
        {
            IOUtils.closeQuietly(os);
        }
    }

    private File getConfigFile(ModuleDescriptor descriptor)
    {
        // Example: complete key a.b:mod becomes the file a.b_mod.config in the plugin directory.
        return new File(pluginManagerFactory.getPluginDirectory(), normaliseFileName(descriptor.getCompleteKey() + ".config"));
    }

    protected String normaliseFileName(String rawName)
    {
        // Replaces each colon, forward slash and backslash with an underscore, so the resulting
        // name holds no path separators.
        return rawName.replaceAll("[:/\\\\]","_");
    }

    @Resource(name = "pluginManagerFactory")
    public void setPluginManagerFactory(FisheyePluginManagerFactory pluginManagerFactory)
    {
        this.pluginManagerFactory = pluginManagerFactory;
    }
}
