package org.zeroturnaround.javarebel;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Groups the URLs found for one resource with the URLs of the same resource under the dirs and
 * jars listed in rebel.xml files.
 */
public class DuplicateResourceResolver {

    /**
     * Finds mappings for resources using rebel.xml search paths.
     * @return List of URL's of resources that were found.
     */
    public static List<URL> findOnlyFirst(String resourceName, Enumeration<URL> foundURLs, Enumeration<URL> foundRebelXMLURLS) {
      // Result order follows HashMap iteration, so it is not the order of foundURLs.
      Map<URL, List<URL>> mappings = getResourceMappings(resourceName, foundURLs, foundRebelXMLURLS);

      List<URL> result = new ArrayList<URL>();
      for(Entry<URL, List<URL>> entry : mappings.entrySet()) {
        // Keys created by groupDuplicatesWithoutParent list themselves first, so get(0) returns
        // the key itself for those groups.
        if(entry.getValue().isEmpty()) {
          result.add(entry.getKey());
        }
        else {
          // Return first of found mappings
          result.add(entry.getValue().get(0));
        }
      }
      return result;
    }

    /**
     * Finds mappings for resources using rebel.xml search paths.
     * @return Map with mapped resources as keys and their mappings as value lists.
     * Unmapped resources are keys with empty value lists.
     */
    private static Map<URL, List<URL>> getResourceMappings(String resourceName, Enumeration<URL> foundURLs, Enumeration<URL> foundRebelXMLURLS) {
      Map<URL, List<URL>> result = new HashMap<URL, List<URL>>();

      // Both enumerations are consumed here and yield nothing more to the caller afterwards.
      ArrayList<URL> rebelXMLUrls = Collections.list(foundRebelXMLURLS);
      // Copied into a mutable list because the helpers remove every URL they map; whatever is left
      // at the end counts as unmapped.
      ArrayList<URL> urls = new ArrayList<URL>(Collections.list(foundURLs));
      Set<URL> originalUrls = new HashSet<URL>();
      Map<URL, List<RebelSource>> rebelSourcesByOriginalUrls = new HashMap<URL, List<RebelSource>>();
      Map<URL, List<RebelSource>> parsedRebelXMLsByURL = parseRebelXMLs(rebelXMLUrls);

      // A leading slash lets name be appended to a source dir path and stripped from a URL path,
      // e.g. "res/test.dat" becomes "/res/test.dat".
      String name = resourceName.startsWith("/") ? resourceName : "/" + resourceName;

      if(!rebelXMLUrls.isEmpty()) {
        for(URL rebelUrl : rebelXMLUrls) {
          // A fresh iterator is needed on each pass because earlier passes removed entries from
          // urls.
          Iterator<URL> iterator = urls.iterator();
          findOriginalURLsByRebelXMLURL(name, originalUrls, parsedRebelXMLsByURL, result, rebelSourcesByOriginalUrls, rebelUrl, iterator);

          // Finding resource mapping entries for originalUrls
          findMappedResources(name, urls, rebelSourcesByOriginalUrls, result);
        }
        // Grouping duplicates without parent urls
        groupDuplicatesWithoutParent(name, urls, parsedRebelXMLsByURL, result);
        // Adding unmapped urls to result
        for(URL url : urls) {
          result.put(url, new ArrayList<URL>());
        }
      }
      else {
        // Without rebel.xml every found url is unmapped
        for(URL found : urls) {
          // These value lists are immutable, unlike the ones created in the rebel.xml branch.
          result.put(found, Collections.<URL> emptyList());
        }
      }

      return result;
    }

    /**
     * For each rebel.xml source of each original URL, moves at most one URL, the first whose path
     * equals the source dir path plus name, into that original URL's list. Expects result to
     * already hold a list for every key of rebelSourcesByOriginalUrls. Sources that are neither
     * dir nor jar are skipped.
     */
    private static void findMappedResources(String name, ArrayList<URL> urls, Map<URL, List<RebelSource>> rebelSourcesByOriginalUrls, Map<URL, List<URL>> result) {
      // Finding mapped resources for urls
      for(Entry<URL, List<RebelSource>> entry : rebelSourcesByOriginalUrls.entrySet()) {
        URL originalUrl = entry.getKey();
        List<RebelSource> sources = entry.getValue();
        for(RebelSource source : sources) {
          Iterator<URL> iterator = urls.iterator();
          while(iterator.hasNext()) {
            URL url = iterator.next();
            if((source.isDir() || source.isJar()) && url.getPath().equals(source.getDir().getPath().toString() + name)) {

              result.get(originalUrl).add(url);
              iterator.remove();
              break;
            }
          }
        }
      }
    }

    private static void findOriginalURLsByRebelXMLURL(String name, Set<URL> originalUrls, Map<URL, List<RebelSource>> parsedRebelXMLsByURL, Map<URL, List<URL>> result, Map<URL, List<RebelSource>> rebelSourcesByOriginalUrls, URL rebelUrl, Iterator<URL> iterator) {
      // Finding original url associated with rebel.xml path
      while(iterator.hasNext()) {
        URL url = iterator.next();
           // Matches when the resource sits in the same root as the rebel.xml, e.g.
           // "/jrr/rebel.xml" and "/jrr/res/test.dat" both strip to "/jrr".
           if(stripResourceName(rebelUrl, "/rebel.xml").equals(stripResourceName(url, name))) {

            originalUrls.add(url);
            iterator.remove();

            // Mapping found originaUrls and parsed rebel.xml sources together
            rebelSourcesByOriginalUrls.put(url, parsedRebelXMLsByURL.get(rebelUrl));
          }
      }
      for(URL url : originalUrls) {
        if(!result.containsKey(url)) {
          result.put(url, new ArrayList<URL>());
        }
      }
    }

    /**
     * Handles URLs that match a rebel.xml source but have no original URL. The first such URL per
     * rebel.xml becomes a key whose list starts with itself, and later matches are appended to
     * that list.
     */
    private static void groupDuplicatesWithoutParent(String name, final List<URL> urls, Map<URL, List<RebelSource>> parsedRebelXMLsByURL, Map<URL, List<URL>> result) {
      // 1st - rebel url, 2st - original url
      Map<URL, URL> firstMatchByRebelUrl = new HashMap<URL, URL>();
      for(Iterator<URL> iterator = urls.iterator(); iterator.hasNext();) {
        URL url = iterator.next();
        rebelUrlLoop:
        for(URL rebelUrl : parsedRebelXMLsByURL.keySet()) {
          for(RebelSource source : parsedRebelXMLsByURL.get(rebelUrl)) {
            if((source.isDir() || source.isJar()) && url.getPath().equals(source.getDir().getPath().toString() + name)) {
              if(firstMatchByRebelUrl.get(rebelUrl) == null) {
                // If no parent resource yet, we use current one
                result.put(url, new ArrayList<URL>(Arrays.asList(url)));
                firstMatchByRebelUrl.put(rebelUrl, url);
              }
              else {
                result.get(firstMatchByRebelUrl.get(rebelUrl)).add(url);
              }

              iterator.remove();
              break rebelUrlLoop;
            }
          }
        }
      }
    }

    /**
     * For example stripResourceName("/jrr/res/test.dat", "/res/test.dat") would return "/jrr"
     */
    private static String stripResourceName(URL url, String resourceName) {
      String path = url.getPath();
      // When the name is longer than the path, the path is returned unchanged.
      if(path.length() - resourceName.length() < 0) {
          return path;
      }
      // Only the length is cut and the suffix is not compared. "/jrr/res/test.dat" (17 chars)
      // minus "/res/test.dat" (13 chars) keeps the first 4 chars, "/jrr".
      return path.substring(0, path.length()-resourceName.length());
  }

    /**
     * @return Map with rebel.xml urls as key and all found sources as list
     */
    private static Map<URL, List<RebelSource>> parseRebelXMLs(final List<URL> foundRebelXMLURLS) {
        // Every rebel.xml URL gets a non-null list, possibly empty, with classpath sources ahead
        // of web sources. A null array adds nothing.
        Map<URL, List<RebelSource>> result = new HashMap<URL, List<RebelSource>>();
        for (URL rebelUrl : foundRebelXMLURLS) {
          List<RebelSource> sources = new ArrayList<RebelSource>();
          RebelSource[] classpathSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(rebelUrl);
          RebelSource[] webSources = RebelXmlIntegrationFactory.getInstance().getRebelWebSources(rebelUrl);

          if (classpathSources != null) {
            sources.addAll(Arrays.asList(classpathSources));
          }
          if (webSources != null) {
            sources.addAll(Arrays.asList(webSources));
          }

          result.put(rebelUrl, sources);
        }

        return result;
    }
}
