package com.allaza.AGEphone.Settings.Path;

import com.allaza.AGEphone.Helper.ErrorManager;

import java.util.LinkedList;

///instances of this class represent a setting element path pointing to a path element with indices referencing indexed list entries where top level path elements already have an index
public class MixedPath extends SettingsPath
{
  private static final String LOG_TAG = "MixedPath";

  private BasicPath basicPath;
  private IndexedPath indexedPath;
  private int[] indices;

  public MixedPath(IndexedPath indexedPath)
  {
    // Takes the indexed path's string as is, so it has no leading separator, unlike paths from
    // constructPath.
    super(indexedPath.getPathAsString());

    this.basicPath = indexedPath.getBasicPath();
    this.indexedPath = indexedPath;

    //retrieve indices which might be contained on each indexed path component
    indices = indexedPath.retrieveListIndices();
  }

  public MixedPath(BasicPath basicPath)
  {
    super(basicPath.getPathAsString());

    this.basicPath = basicPath;

    //a mixed path converts to an indexed path if the basic path is not contained in a list
    if (!basicPath.isContainedInList())
    {
      try
      {
        indexedPath = basicPath.createIndexedPath();
      }
      catch (SettingPathInconsistencyException e)
      {
        // On failure the error is reported and indexedPath stays null.
        ErrorManager.handleException(ErrorManager.ErrorEventType.ERROR, LOG_TAG, e);
      }
    }
    else
    {
      indexedPath = null;
    }

    indices = new int[]{};
  }

  public MixedPath(BasicPath basicPath, int... indices)
  {
    super(constructPath(basicPath, indices));

    this.basicPath = basicPath;
    // The varargs array is stored as passed, so later changes by the caller show up in
    // doesMatchGenerical.
    this.indices = indices;

    try
    {
      indexedPath = this.basicPath.createIndexedPath(indices);
    }
    catch (SettingPathInconsistencyException e)
    {
      // Too few or wrong indices leave the path partially indexed; the string still shows "*" for
      // missing ones.
      indexedPath = null;
    }
  }

  private static String constructPath(BasicPath basicPath, int... indices)
  {

    LinkedList<BasicPath> basicPathStack = new LinkedList<>();
    BasicPath currentBasicPath;

    //use basic path to regenerate the specific indexed path
    //use reference of basic path to find missing nested properties from number of indices
    currentBasicPath = basicPath;
    while (currentBasicPath.getParent() != null)
    {
      basicPathStack.addFirst(currentBasicPath);
      currentBasicPath = currentBasicPath.getParent();
    }
    //add root path element to stack as well
    basicPathStack.addFirst(currentBasicPath);

    int nextIndexPosition = 0;

    String mixedPathAsString = "";
    String currentElementAsString;
    for (BasicPath currentStackBasicPath : basicPathStack)
    {
      if (currentStackBasicPath.getType().isListEntry())
      {
        //use index
        if (indices.length > nextIndexPosition)
        {
          currentElementAsString = String.valueOf(indices[nextIndexPosition]);
        }
        else
        {
          //no index to use, use wildcard character for list indices
          currentElementAsString = "*";
        }

        ++nextIndexPosition;
      }
      else
      {
        currentElementAsString = currentStackBasicPath.getElementAsString();
      }

      mixedPathAsString += SettingsPathConstants.PATH_SEPARATOR + currentElementAsString;
    }

    return mixedPathAsString;
  }

  public boolean doesMatchGenerical(IndexedPath otherIndexedPath)
  {
    boolean matches = false;

    // Reference comparison: both must hold the very same BasicPath object.
    if (otherIndexedPath.getBasicPath() == basicPath)
    {
      //compare indices as far as possible
      int[] otherIndices = otherIndexedPath.retrieveListIndices();
      matches = true;
      // Only this path's indices are compared, so an empty array matches every indexed path of the
      // same basic path.
      for (int i = 0; i < indices.length; ++i)
      {
        //a list index is shared and not equal
        if (indices[i] != otherIndices[i])
        {
          matches = false;
          break;
        }
      }
    }

    return matches;
  }

  public boolean isCompletelyIndexed()
  {
    return indexedPath != null;
  }

  public BasicPath getBasicPath()
  {
    return basicPath;
  }

  public IndexedPath getIndexedPath()
  {
    return indexedPath;
  }

  @Override
  public String getPathAsString()
  {
    return pathAsString;
  }

  @Override
  public String toString()
  {
    return pathAsString;
  }

}
