package org.zeroturnaround.eclipse.launching.launchconfig;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.zeroturnaround.eclipse.Hooks;

/**
 * Access to the registered {@link IRebelLaunchConfigProvider} implementations.
 * 
 * Implementations are declared through the
 * 	<b>org.zeroturnaround.eclipse.rebelLaunchConfigurationAdaptor</b>
 * extension point.
 * 
 * Provides ways to extract launch configuration info for instrumentation
 * needs (see {@link IRebelLaunchConfig} for a list available functionality).
 * 
 */
public class RebelLaunchConfigProviders
{
  public static final String EXT_ID = "org.zeroturnaround.eclipse.rebelLaunchConfigurationAdaptor";

  /**
   * @return all available providers
   */
  public static List<IRebelLaunchConfigProvider> getProviders()
  {
    return Hooks.getHookList(IRebelLaunchConfigProvider.class, EXT_ID);
  }

  /**
   * @param  config
   * @return the first implementation able to parse this ILaunchConfiguration
   */
  public static IRebelLaunchConfig createRebelLaunchConfig(ILaunchConfiguration config)
  {
    return createRebelLaunchConfig(config, null);
  }

  /**
   * @param  config
   * @param  cookies
   * @return the first implementation able to parse this ILaunchConfiguration
   */
  public static IRebelLaunchConfig createRebelLaunchConfig(ILaunchConfiguration config, Map cookies)
  {
    // Providers are asked in the order getProviders returns them, and the first non-null result
    // wins, so that order decides precedence when several accept the same configuration.
    for (IRebelLaunchConfigProvider provider : getProviders())
    {
      IRebelLaunchConfig adaptor = null;

      // Only providers with the cookies variant receive the map, which is null when called through
      // the one-argument overload. Plain providers never see it.
      if (provider instanceof IRebelLaunchConfigProviderCookies)
      {
        adaptor = ((IRebelLaunchConfigProviderCookies)provider).createRebelLaunchConfig(config, cookies);
      }
      else
      {
        adaptor = provider.createRebelLaunchConfig(config);
      }

      if (adaptor != null)
      {
        return adaptor;
      }
    }

    // No registered provider recognised this configuration.
    return null;
  }

  /**
   * @param  launch the launch to be considered 
   * @return a disable JRebel flag which is true if and only if at least one implementation returns disableJRebel==true
   */
  public static boolean shouldDisableJRebel(ILaunch launch)
  {
    // Stops at the first provider that votes to disable. With no providers registered the answer
    // is false.
    for (IRebelLaunchConfigProvider provider : getProviders())
    {
      if (provider.shouldDisableJRebel(launch))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * @param  config
   * @param  typeIdPatterns
   * @return true if this ILaunchConfiguration is of one of the provided types
   *          (patterns such as "my.launching.id_*" work just fine here)
   */
  public static boolean typeIdMatches(ILaunchConfiguration config, String[] typeIdPatterns)
  {
    // An empty pattern array never matches.
    for (String configTypeId : typeIdPatterns)
    {
      if (typeIdMatches(config, configTypeId))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * @param  config
   * @param  typeIdPattern
   * @return true if this ILaunchConfiguration is of the provided type
   *          (patterns such as "my.launching.id_*" work just fine here)
   */
  public static boolean typeIdMatches(ILaunchConfiguration config, String typeIdPattern)
  {
    try
    {
      ILaunchConfigurationType type = config.getType();

      // Only a trailing "*" acts as a wildcard. "a.b_*" matches any type id starting with "a.b_",
      // and a lone "*" matches every type. A "*" anywhere else is compared literally.
      if (typeIdPattern.endsWith("*"))
      {
        String partialId = typeIdPattern.substring(0, typeIdPattern.length() - 1);
        if (type.getIdentifier().startsWith(partialId))
        {
          return true;
        }
        else
        {
          return false;
        }
      }
      else if (!type.getIdentifier().equals(typeIdPattern))
      {
        return false;
      }

      return true;
    }
    catch (CoreException e)
    {
      return false;
    }
  }
}
