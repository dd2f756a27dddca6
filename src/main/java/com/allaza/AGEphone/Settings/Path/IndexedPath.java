package com.allaza.AGEphone.Settings.Path;

import java.util.LinkedList;
import java.util.regex.Pattern;

///instances of this class represent a setting element path pointing to a path element with indices referencing indexed list entries where top level path elements already have an index
public class IndexedPath extends SettingsPath implements Comparable<IndexedPath>
{
  ///the format string used to detect not/wrongly converted indexed path elements within an indexed path string containing indices (subpart of extended converted basic path)
  private static final String basicPathConversionFormatStringForIndices = String.format("%s\\d+(?=%s)", SettingsPathConstants.PATH_SEPARATOR, SettingsPathConstants.PATH_SEPARATOR);
  ///the format string used to detect not/wrongly converted indexed path elements within an indexed path string containing indices (path as whole extended converted basic path)
  private static final String basicPathConversionFormatStringForIndicesAtEndOfPath = String.format("%s\\d+$", SettingsPathConstants.PATH_SEPARATOR);

  ///the replacement string used to detect wrongly not/converted indexed path elements within an indexed path string containing indices (subpart of extended converted basic path)
  private static final String basicPathConversionReplacementString = String.format("%s%s", SettingsPathConstants.PATH_SEPARATOR, "*");
  ///the replacement string used to detect wrongly not/converted indexed path elements within an indexed path string containing indices (path as whole extended converted basic path)
  private static final String basicPathConversionReplacementStringAtEndOfPath = String.format("%s%s", SettingsPathConstants.PATH_SEPARATOR, "*");


  private BasicPath correspondingBasicPath;
  private IndexedPath parentPath;
  private String elementAsString;

  private boolean isListEntry;
  private int listEntryIndex;


  //constructor for list entries
  public IndexedPath(BasicPath correspondingBasicPath, IndexedPath parentPath, int listEntryIndex)
  {
    this(correspondingBasicPath, parentPath, true, listEntryIndex, String.valueOf(listEntryIndex));
  }

  //constructor for basic non-list path elements
  public IndexedPath(BasicPath correspondingBasicPath, IndexedPath parentPath, String elementAsString)
  {
    // Non-list elements store -1 as index; it is never written out by retrieveListIndices.
    this(correspondingBasicPath, parentPath, false, -1, elementAsString);
  }

  //common constructor
  private IndexedPath(BasicPath correspondingBasicPath, IndexedPath parentPath, boolean isListEntry, int listEntryIndex, String elementAsString)
  {
    super(initializePathAsString(parentPath, elementAsString));

    this.correspondingBasicPath = correspondingBasicPath;
    this.parentPath = parentPath;
    this.elementAsString = elementAsString;

    this.isListEntry = isListEntry;
    this.listEntryIndex = listEntryIndex;
  }

  ///calculates the String representation of the path represented by this object
  private static String initializePathAsString(IndexedPath parent, String elementAsString)
  {
    // Roots have no leading separator: root "A" with child "B" gives "A" + separator + "B".
    return parent != null ? parent.getPathAsString() + SettingsPathConstants.PATH_SEPARATOR + elementAsString : elementAsString;
  }

  public BasicPath getBasicPath()
  {
    return correspondingBasicPath;
  }

  public IndexedPath getParentPath()
  {
    return parentPath;
  }

  public String getElementAsString()
  {
    return elementAsString;
  }

  @Override
  public String getPathAsString()
  {
    return pathAsString;
  }

  /**
   * Counts list entries on this path and all parents, so "A/3/B/5" has 2.
   */
  public int retrieveListIndicesCount()
  {
    //direct list entries contain their index as their path element string representation
    int listIndexCount = isListEntry ? 1 : 0;

    //if this path contains a parent, it might be a list index as well
    return parentPath != null ? listIndexCount + parentPath.retrieveListIndicesCount() : listIndexCount;
  }

  public int[] retrieveListIndices()
  {
    int[] result;

    result = new int[retrieveListIndicesCount()];
    retrieveListIndices(result);

    return result;
  }

  /**
   * The array length must equal retrieveListIndicesCount(): a longer one throws RuntimeException,
   * a shorter one an ArrayIndexOutOfBoundsException.
   */
  public void retrieveListIndices(int[] listIndexArrayToUse)
  {
    retrieveListIndices(listIndexArrayToUse, listIndexArrayToUse.length - 1);
  }

  //internal implementation
  public void retrieveListIndices(int[] listIndexArrayToUse, int nextArrayPositionToUse)
  {
    //write this path index first
    if (isListEntry)
    {
      // Filled from the end towards the start, so the result runs outermost-first: for "A/3/B/5",
      // 5 goes to [1] and 3 to [0].
      listIndexArrayToUse[nextArrayPositionToUse] = listEntryIndex;
      --nextArrayPositionToUse;
    }

    //process upper path entries as well and prepend the indices in front of the current index
    if (parentPath != null)
    {
      parentPath.retrieveListIndices(listIndexArrayToUse, nextArrayPositionToUse);
    }
    else if (nextArrayPositionToUse != -1)
    {
      // Reached when the root is hit with slots still unfilled, meaning the array was longer than
      // the index count.
      throw new RuntimeException();
    }
  }

  @Override
  public boolean equals(Object other)
  {
    // Equality, hashing and ordering use only the path string; the basic path and index fields are
    // not compared.
    return other instanceof IndexedPath ? this.getPathAsString().equals(((IndexedPath) other).getPathAsString()) : false;
  }

  @Override
  public int hashCode()
  {
    return pathAsString.hashCode();
  }

  //implementation of Comparable interface
  @Override
  public int compareTo(IndexedPath another)
  {
    // Plain string order, so "A/10" sorts before "A/2".
    return this.getPathAsString().compareTo(another.getPathAsString());
  }

  ///converts the passed indexed path to the corresponding basic setting path (replacing each list index by the list wildcard character)
  public static String convertToBasicPathString(String indexedPathString)
  {
    String basicPathString = indexedPathString;

    basicPathString = basicPathString.replaceAll(basicPathConversionFormatStringForIndices, basicPathConversionReplacementString);
    basicPathString = basicPathString.replaceAll(basicPathConversionFormatStringForIndicesAtEndOfPath, basicPathConversionReplacementStringAtEndOfPath);

    return basicPathString;
  }

  ///checks whether the string of the passed indexed path contains one of the conversion format strings
  public static boolean containsListIndices(IndexedPath indexedPath)
  {
    String indexedPathString = indexedPath.getPathAsString();

    return Pattern.compile(basicPathConversionFormatStringForIndices).matcher(indexedPathString).find() || Pattern.compile(basicPathConversionFormatStringForIndicesAtEndOfPath).matcher(indexedPathString).find();
  }

  ///returns an array containing all list indices of this indexed path if it represents a path to an entry that is nested inside one or more list entries
  ///if the indexed path is not nested inside a list an empty array is returned
  ///implementation of the retrieve list indices string to int[] list method
  public static int[] retrieveListIndicesFromIndexedPathString(String indexedPathString)
  {
    // Example: "A/3/B/12" yields [3, 12]. The segment before the first '/' is never read as an
    // index.
    LinkedList<Integer> indices = new LinkedList<>();
    char currentChar = 'a';
    int startIndex, endIndex;
    String subString;

    //walk through the indexed path char-by-char
    int totalLength = indexedPathString.length();
    int position = 0;


    while (position < totalLength)
    {
      /*find next start of a list index (slash),
      most probably directly after the list index before
      this code ensures that the currently processed char is not a slash special case in which a slash directly follows represents the start
      of the next index (slash right after slash in path)*/
      if (currentChar != '/')
      {
        do
        {
          if (position >= totalLength)
          {
            break;
          }

          currentChar = indexedPathString.charAt(position);
          ++position;
        }
        while (currentChar != '/');
      }

      //the probable begin of a list index
      startIndex = position;
      endIndex = position;

      //search list index end until slash is found (or hitting end of path)
      while (position < totalLength)
      {
        currentChar = indexedPathString.charAt(position);
        ++position;

        //is end index when reaching next slash
        if (currentChar == '/')
        {
          // The segment ends just before the slash; the slash stays in currentChar, so the next
          // round starts its digit scan right after it.
          endIndex = position - 1;
          break;
        }
        else if (!Character.isDigit(currentChar))
        {
          //invalid char, not a list index, discard any parsed stuff and start ne search
          break;
        }
      }

      //reached end of path?
      if (position == totalLength)
      {
        //mark index from start to end of path if not empty and ending with a digit (last index handling)
        if (startIndex != position && currentChar != '/' && Character.isDigit(currentChar))
        {
          //set to full length
          endIndex = totalLength;
        }
      }

      //process parsed list indices
      if (startIndex < endIndex)
      {
        //this substring contains only digits
        subString = indexedPathString.substring(startIndex, endIndex);
        // A digit run too large for an int makes Integer.valueOf throw NumberFormatException.
        indices.add(Integer.valueOf(subString));
      }
    }

    int[] result = new int[indices.size()];
    int arrayIndex = 0;
    for (Integer index : indices)
    {
      result[arrayIndex] = index;
      ++arrayIndex;
    }

    return result;
  }

  @Override
  public String toString()
  {
    return pathAsString;
  }

}
