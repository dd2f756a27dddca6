/*
 * Builds a lookup structure over trees of BasicPath objects taken from a
 * BasicPathBuilderRepository. The private constructor is reached only through the static factory.
 * It turns each root builder node into a BasicPath tree, then walks every tree breadth-first and
 * maps each path's string form to its object. Lookups by string go through that map and fail with
 * EntryNotFoundException. Iteration instead chains the iterators of the root paths in list order,
 * and printing delegates to each root in turn.
 */
package com.allaza.AGEphone.Settings.Path;

import com.allaza.AGEphone.Settings.Database.Entries.EntryNotFoundException;
import com.allaza.AGEphone.Settings.Database.Entries.UniqueKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class BasicPathRepository implements Iterable<BasicPath>
{
  /**
   * Wrapped as an unmodifiable list once the roots are built, so callers of getRootPaths cannot
   * add or remove roots.
   */
  private List<BasicPath> rootPaths;
  /**
   * Filled only in the constructor, with one entry per distinct path string across all trees.
   */
  private Map<String, BasicPath> pathMappings;

  private BasicPathRepository(BasicPathBuilderRepository builderRepository)
  {
    rootPaths = new LinkedList<>();
    pathMappings = new HashMap<>();

    BasicPath rootPath;
    for (PathBuilderNode rootNode : builderRepository.getRootNodes())
    {
      // A null parent marks the new path as a tree root.
      rootPath = BasicPath.fromPathBuilder(null, rootNode);
      rootPaths.add(rootPath);
    }

    // Rewrapped before the walk, so the walk and getRootPaths both use the read-only view.
    rootPaths = Collections.unmodifiableList(rootPaths);

    //register every path of the tree by its string representation (breadth-first)
    LinkedList<BasicPath> pathsToHandle = new LinkedList<>();
    BasicPath currentPath;
    for (BasicPath tmpRootPath : rootPaths)
    {
      pathsToHandle.add(tmpRootPath);
    }

    while (!pathsToHandle.isEmpty())
    {
      currentPath = pathsToHandle.poll();

      // If two paths share the same string, the one polled later replaces the earlier mapping.
      pathMappings.put(currentPath.getPathAsString(), currentPath);

      for (BasicPath subPath : currentPath.getChildren())
      {
        pathsToHandle.add(subPath);
      }
    }
  }

  static BasicPathRepository fromBasicSettingPathBuilderRepository(BasicPathBuilderRepository builderRepository)
  {
    return new BasicPathRepository(builderRepository);
  }

  public BasicPath getBasicPath(String basicPathAsString) throws EntryNotFoundException
  {
    BasicPath result = pathMappings.get(basicPathAsString);

    if (result == null)
    {
      // The key wraps just the requested string; a null argument also ends here, because the map
      // holds no null key.
      throw new EntryNotFoundException(new UniqueKey(new String[]{basicPathAsString}));
    }

    return result;
  }

  public List<BasicPath> getRootPaths()
  {
    return rootPaths;
  }

  ///an iterator over all elements in this repository, walking through the root paths one after another
  @Override
  public Iterator<BasicPath> iterator()
  {
    return new Iterator<BasicPath>()
    {
      private Iterator<BasicPath> rootPathIterator = rootPaths.iterator();
      // With no root paths this stays null, so hasNext returns false and next throws at once.
      private Iterator<BasicPath> rootPathSubIterator = rootPathIterator.hasNext() ?
          rootPathIterator.next().iterator() :
          null;

      @Override
      public void remove()
      {
        throw new UnsupportedOperationException();
      }

      @Override
      public BasicPath next()
      {
        BasicPath result;

        if (rootPathSubIterator == null)
        {
          throw new NoSuchElementException();
        }

        if (rootPathSubIterator.hasNext())
        {
          result = rootPathSubIterator.next();
        }
        else
        {
          // Skips root paths whose own iterator yields nothing, until one has an element or the
          // roots run out.
          do
          {
            if (rootPathIterator.hasNext())
            {
              rootPathSubIterator = rootPathIterator.next().iterator();
            }
            else
            {
              throw new NoSuchElementException();
            }
          }
          while (!rootPathSubIterator.hasNext());

          result = rootPathSubIterator.next();
        }

        return result;
      }

      @Override
      public boolean hasNext()
      {
        // True while the current root has more elements or another root path is still waiting.
        return rootPathSubIterator != null && (rootPathSubIterator.hasNext() || rootPathIterator.hasNext());
      }
    };
  }

  public void printToLog()
  {
    for (BasicPath rootPath : rootPaths)
    {
      rootPath.printToLog();
    }
  }
}
