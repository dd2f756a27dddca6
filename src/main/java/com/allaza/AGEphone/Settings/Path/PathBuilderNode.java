/*
 * Holds one node of a mutable tree that is used to build setting paths. A node gets its path
 * string, element string and parent when created; an element definition and child nodes are
 * attached afterwards. finishConstruction then classifies the node as a PathElementType and
 * enforces the list rules. A list node needs a "Count" child and exactly one "*" child, and every
 * other child of a list must be "*". A "*" element is allowed only directly under a list. A node's
 * list-entry status reads its parent's type and count node, so finishConstruction must run on a
 * parent before its children.
 */
package com.allaza.AGEphone.Settings.Path;

import static com.allaza.AGEphone.Settings.Path.BasicPath.PathElementType.*;

import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.ElementDefinitions.SettingsElementDefinition;

import java.util.LinkedList;
import java.util.List;

public class PathBuilderNode
{
  private static final String LOG_TAG = "PathBuilderNode";

  //common fields
  private PathBuilderNode parent;
  /**
   * Full path of this node; it appears in the error messages and in the log output.
   */
  private String pathAsString;
  private List<PathBuilderNode> children;
  /**
   * Last path segment; "Count" and "*" have special meaning for list nodes and their children.
   */
  private String elementAsString;
  /**
   * Stays null until finishConstruction runs.
   */
  private BasicPath.PathElementType type;
  private SettingsElementDefinition elementDefinition;

  //list node-specific fields
  private PathBuilderNode listCountNode;
  /**
   * Both list fields are set only for list nodes, and only by finishConstruction.
   */
  private PathBuilderNode listEntryNode;


  /**
   * The caller supplies both the full path and the last segment; they are not checked against each
   * other here.
   */
  PathBuilderNode(String pathAsString, String elementAsString, PathBuilderNode parent)
  {
    children = new LinkedList<>();
    listCountNode = null;
    listEntryNode = null;

    this.pathAsString = pathAsString;
    this.parent = parent;

    this.elementAsString = elementAsString;
  }


  void setElementDefinition(SettingsElementDefinition elementDefinition)
  {
    this.elementDefinition = elementDefinition;
  }

  void addChildNode(PathBuilderNode child)
  {
    children.add(child);
  }

  /**
   * The parent must already be finished; otherwise its type is null and this node is never treated
   * as a list entry.
   */
  void finishConstruction()
  {
    //determine element type

    boolean isListNode = elementDefinition != null ? elementDefinition.getIsList() : false;
    //true if the parent element is a list and the element represented by this instance is not the count property element
    boolean isListEntry = parent != null && parent.getIsListNode() && parent.listCountNode != this;

    //a node is atomic if it does not contain any subNodes/subKeys
    boolean isAtomic = children.size() == 0;

    //determine type
    if (isAtomic)
    {
      // Example: a childless "*" node under a list node becomes ATOMIC_LIST_ENTRY.
      type = isListEntry ? ATOMIC_LIST_ENTRY : ATOMIC;
    }
    else
    {
      if (!isListNode)
      {
        type = isListEntry ? COMPOUND_LIST_ENTRY : COMPOUND;
      }
      else
      {
        // A list definition with no children is typed ATOMIC instead, and then fails the Count
        // check below.
        type = isListEntry ? LIST_NODE_LIST_ENTRY : LIST_NODE;
      }
    }


    if (isListNode)
    {
      // Reset so that a repeated call scans the children from scratch and does not report a false
      // duplicate "*".
      listCountNode = null;
      listEntryNode = null;

      for (PathBuilderNode child : children)
      {
        if (child.getElementAsString().equals("Count"))
        {
          // If several children are named "Count", the last one wins.
          listCountNode = child;
        }
        else if (child.getElementAsString().equals("*"))
        {
          // A second "*" child is rejected, so each list has a single entry template.
          if (listEntryNode != null)
          {
            //list entry node already set
            throw new RuntimeException();
          }

          listEntryNode = child;
        }
      }

      if (listCountNode == null)
      {
        String countPath = pathAsString + SettingsPathConstants.PATH_SEPARATOR + "Count";

        // The message shows the count path the definition is expected to contain.
        throw new RuntimeException("List does not specify count element, you have to define a path for a count element: " + countPath);
      }


      if (listEntryNode == null)
      {
        String listEntryPath = pathAsString + SettingsPathConstants.PATH_SEPARATOR + "*" +
            String.format("(%s...)", SettingsPathConstants.PATH_SEPARATOR);

        throw new RuntimeException("A list was specified but no list entries, you have to define list entry: " + listEntryPath);
      }
    }


    //check list node path element constraints

    if (isListEntry)
    {
      //list entries have to use the list wildcard character as path element
      if (!elementAsString.equals("*"))
      {
        // Any child of a list other than its count node must be "*", so a list cannot hold other
        // named children.
        throw new RuntimeException(
            String.format("Direct list entries have to use the list wildcard as path element: \n  path that failed: %s \n  required path: %s", pathAsString, parent.getPathAsString() + SettingsPathConstants.PATH_SEPARATOR + "*"));
      }
    }
    else
    {
      //parent is not a list, but the list wildcard character is used as path element. This case is not allowed, you have to specify this element as list
      if (elementAsString.equals("*"))
      {
        // A "*" is rejected anywhere except directly under a list node.
        throw new RuntimeException(String.format("You specified this element as list entry, but the parent element was not specified as list: \n  %s", pathAsString));
      }
    }
  }


  public PathBuilderNode getParent()
  {
    return parent;
  }

  public PathBuilderNode getListCountNode()
  {
    return listCountNode;
  }

  public PathBuilderNode getListEntryNode()
  {
    return listEntryNode;
  }

  public BasicPath.PathElementType getType()
  {
    return type;
  }

  public String getPathAsString()
  {
    return pathAsString;
  }

  public String getElementAsString()
  {
    return elementAsString;
  }

  public List<PathBuilderNode> getChildren()
  {
    return children;
  }

  SettingsElementDefinition getElementDefinition()
  {
    return elementDefinition;
  }

  private boolean getIsListNode()
  {
    // Reads the computed type, so it returns false before finishConstruction has run.
    return type == LIST_NODE || type == LIST_NODE_LIST_ENTRY;
  }

  private boolean getIsListEntry()
  {
    return type == ATOMIC_LIST_ENTRY || type == COMPOUND_LIST_ENTRY || type == LIST_NODE_LIST_ENTRY;
  }

  public void printToLog()
  {
    // Logs this node's own path, type, parent and child paths before descending, which gives a
    // pre-order listing of the subtree.
    ManagedLog.iTagged(LOG_TAG, "PathBuilderNode", "builder node path: %s type: %s", pathAsString, type);
    ManagedLog.iTagged(LOG_TAG, "PathBuilderNode", "  parent path: %s", getParent() == null ? "" : getParent().getPathAsString());

    ManagedLog.iTagged(LOG_TAG, "PathBuilderNode", "  child count: %d", children.size());
    for (PathBuilderNode child : children)
    {
      ManagedLog.iTagged(LOG_TAG, "PathBuilderNode", "  child path: %s", child.getPathAsString());
    }


    for (PathBuilderNode child : children)
    {
      // Recurses into each child after all of this node's child paths have been listed.
      child.printToLog();
    }
  }
}
