/*
 * Holds the tree of setting paths, built once from PathBuilderNode trees. Each node knows its
 * type, its parent, its children and an optional element definition, and each list node is wired
 * to its count child and its entry child. fromPathBuilder builds top-down so every constructor can
 * read its already built parent, then links list nodes and freezes the child list.
 * createIndexedPath turns a node plus list indices into an IndexedPath chain from the root,
 * consuming one index per list-entry level, and memoises each result in a per-node trie keyed by
 * the index sequence. The iterator walks nodes in pre-order.
 */
package com.allaza.AGEphone.Settings.Path;

import com.allaza.AGEphone.Helper.ManagedLog;
import com.allaza.AGEphone.Settings.ElementDefinitions.SettingsElementDefinition;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class BasicPath extends SettingsPath implements Iterable<BasicPath> {
    private static final String LOG_TAG = "BasicPath";

    public static final String IDENTIFIER_GLOBAL_SETTINGS = "GlobalSettings";
    public static final String IDENTIFIER_PROFILE_SETTINGS = "Profile";
    public static final String IDENTIFIER_LIST_COUNT = "Count";

    /**
     * The empty array serves the no-index overload. The other two are scratch buffers that the
     * one-index and two-index static overloads overwrite before each call.
     */
    public static final int[] emptyIndexList = new int[0];
    public static final int[] singleEntryIndexList = new int[1];
    public static final int[] pairEntryIndexList = new int[2];

    /**
     * Each constant packs three flags: bit 2 marks atomic, bit 1 a list node and bit 0 a list
     * entry. For example, LIST_NODE_LIST_ENTRY is 1|2 = 3, a list entry that is itself a list;
     * ATOMIC_LIST_ENTRY is 1|4 = 5; and COMPOUND is 0, with no flag set.
     */
    public enum PathElementType {
        ATOMIC(1 << 2),
        COMPOUND(0 << 2),

        LIST_NODE((1 << 1) | (0 << 2)),
        ATOMIC_LIST_ENTRY((1 << 0) | (1 << 2)),
        COMPOUND_LIST_ENTRY((1 << 0) | (0 << 2)),
        LIST_NODE_LIST_ENTRY((1 << 0) | (1 << 1));

        public static final int IS_ATOMIC_BIT_MASK = 1 << 2;
        public static final int IS_LIST_BIT_MASK = 1 << 1;
        public static final int IS_LIST_ENTRY_BIT_MASK = 1 << 0;

        private int bitCode;

        PathElementType(int bitCode) {
            this.bitCode = bitCode;
        }

        public int getBitCode() {
            return bitCode;
        }

        public boolean isListNode() {
            return (bitCode & IS_LIST_BIT_MASK) == IS_LIST_BIT_MASK;
        }

        public boolean isListEntry() {
            return (bitCode & IS_LIST_ENTRY_BIT_MASK) == IS_LIST_ENTRY_BIT_MASK;
        }

        public boolean isAtomic() {
            return (bitCode & IS_ATOMIC_BIT_MASK) == IS_ATOMIC_BIT_MASK;
        }
    }

    /**
     * One trie node of the indexed-path cache: indexedPath holds the result for the index sequence
     * that leads here, and subCaches branches on the next list index.
     */
    public static class CachedIndexedPathNode {
        public IndexedPath indexedPath;
        public Map<Integer, CachedIndexedPathNode> subCaches;

        public CachedIndexedPathNode() {
            indexedPath = null;
            subCaches = new HashMap<Integer, CachedIndexedPathNode>();
        }
    }

    private PathElementType type;
    private String elementAsString;
    private BasicPath parent;
    private List<BasicPath> children = new LinkedList<BasicPath>();
    private SettingsElementDefinition elementDefinition;

    /**
     * These links are filled according to the node's role. A list node gets its count and entry
     * paths, the count path gets the list node and the entry path, and the entry path gets the
     * list node and the count path. Any other node inside a list gets only its list node, and
     * everything else stays null.
     */
    private BasicPath listNodePathOrNull = null;
    private BasicPath listCountPathOrNull = null;
    private BasicPath listEntryPathOrNull = null;
    private boolean isContainedInList = false;

    private CachedIndexedPathNode cachedIndexedPaths = new CachedIndexedPathNode();

    private BasicPath(PathElementType type, String pathAsString, String elementAsString, BasicPath parent, SettingsElementDefinition elementDefinition) {
        super(pathAsString);

        this.type = type;
        this.elementAsString = elementAsString;
        this.parent = parent;
        this.elementDefinition = elementDefinition;

        if(this.elementDefinition != null) {
            this.elementDefinition.setBasicPath(this);
        }

        // A node is inside a list if it is a list entry or its parent already is, so the flag
        // spreads down the whole subtree beneath a list entry. This relies on the parent being
        // constructed first.
        this.isContainedInList = (isListEntry() || ((this.parent != null) && this.parent.isContainedInList()));

        // This branch dereferences the parent, so a list entry or list count needs a parent. A
        // node deeper inside a list entry inherits its parent's list node.
        if(this.isContainedInList || isListCount()) {
            // The list node is either the parent itself or the list node the parent belongs to
            this.listNodePathOrNull = (this.parent.isListNode() ? this.parent : this.parent.getListNodePathOrNull());
        }
    }

    /**
     * Depth-first build. The node is created before its children so that they can see their
     * parent. All children exist before list wiring starts, because the count and entry paths are
     * looked up through their builder nodes.
     */
    static BasicPath fromPathBuilder(BasicPath parent, PathBuilderNode node) {
        BasicPath result = new BasicPath(node.getType(), node.getPathAsString(), node.getElementAsString(), parent, node.getElementDefinition());
        
        // Maps each builder child to its built path so the list node's count and entry builder
        // nodes can be resolved. If either is not a direct child, get returns null and the list
        // wiring throws NullPointerException.
        Map<PathBuilderNode, BasicPath> mappingForListEntryUse = new HashMap<PathBuilderNode, BasicPath>();
        for(PathBuilderNode childNode : node.getChildren()) {
            BasicPath pathChild = BasicPath.fromPathBuilder(result, childNode);
            mappingForListEntryUse.put(childNode, pathChild);
            
            result.addChild(pathChild);
        }

        if(node.getType().isListNode()) {
            BasicPath listNodePath = result;
            BasicPath listCountPath = mappingForListEntryUse.get(node.getListCountNode());
            BasicPath listEntryPath = mappingForListEntryUse.get(node.getListEntryNode());

            result.addListNodeInformation(listCountPath, listEntryPath);
            listCountPath.addListCountInformation(listNodePath, listEntryPath);
            listEntryPath.addListEntryInformation(listNodePath, listCountPath);
        }

        // Freezing the children last lets addChild append during the loop above; afterwards
        // getChildren returns a read-only view.
        result.finishInitialization();

        return result;
    }

    private void addChild(BasicPath child) {
        this.children.add(child);
    }

    private void addListNodeInformation(BasicPath listCountPath, BasicPath listEntryPath) {
        if(!this.type.isListNode()) {
            throw new RuntimeException();
        }
        if(listCountPath == null) {
            throw new NullPointerException();
        }
        if(listEntryPath == null) {
            throw new NullPointerException();
        }

        this.listCountPathOrNull = listCountPath;
        this.listEntryPathOrNull = listEntryPath;
    }

    private void addListEntryInformation(BasicPath listNodePath, BasicPath listCountPath) {
        if(!this.type.isListEntry()) {
            throw new RuntimeException();
        }
        if(listNodePath == null) {
            throw new NullPointerException();
        }
        if(listCountPath == null) {
            throw new NullPointerException();
        }

        this.listNodePathOrNull = listNodePath;
        this.listCountPathOrNull = listCountPath;
    }

    private void addListCountInformation(BasicPath listNodePath, BasicPath listEntryPath) {
        if(listNodePath == null) {
            throw new NullPointerException();
        }
        if(listEntryPath == null) {
            throw new NullPointerException();
        }

        this.listNodePathOrNull = listNodePath;
        this.listEntryPathOrNull = listEntryPath;
    }

    private void finishInitialization() {
        this.children = Collections.unmodifiableList(this.children);
    }
    
    public boolean isListNode() {
        return this.type.isListNode();
    }

    public boolean isListEntry() {
        return this.type.isListEntry();
    }

    public boolean isListCount() {
        return ((this.elementDefinition != null) && this.elementDefinition.getIsListCount());
    }

    public boolean isContainedInList() {
        return this.isContainedInList;
    }

    public PathElementType getType() {
        return type;
    }

    public String getElementAsString() {
        return elementAsString;
    }

    public BasicPath getParent() {
        return parent;
    }

    public List<BasicPath> getChildren() {
        return children;
    }

    public SettingsElementDefinition getElementDefinition() {
        return elementDefinition;
    }

    /**
     * Walks strictly upward from the parent, so the node itself is never returned even if it is a
     * list node. Null means no ancestor is a list node.
     */
    public BasicPath getNextListBasicParentPath() {
        BasicPath currentNode = getParent();
        while((currentNode != null) && (!currentNode.getType().isListNode())) {
            currentNode = currentNode.getParent();
        }

        return currentNode;
    }

    public BasicPath getListNodePathOrNull() {
        return this.listNodePathOrNull;
    }

    public BasicPath getListCountPathOrNull() {
        return this.listCountPathOrNull;
    }

    public BasicPath getListEntryPathOrNull() {
        return this.listEntryPathOrNull;
    }

    public IndexedPath createIndexedPath() throws SettingPathInconsistencyException {
        return BasicPath.createIndexedPath(this, 0, emptyIndexList);
    }

    /**
     * The varargs form takes the index count from the array length. A call with exactly one or two
     * ints picks the fixed-arity overloads below instead.
     */
    public IndexedPath createIndexedPath(int ... indexList) throws SettingPathInconsistencyException {
        return BasicPath.createIndexedPath(this, indexList.length, indexList);
    }

    public IndexedPath createIndexedPath(int index) throws SettingPathInconsistencyException {
        return BasicPath.createIndexedPath(this, index);
    }

    public IndexedPath createIndexedPath(int index1, int index2) throws SettingPathInconsistencyException {
        return BasicPath.createIndexedPath(this, index1, index2);
    }

    public IndexedPath createIndexedPath(int indexCount, int[] indexList) throws SettingPathInconsistencyException {
        return BasicPath.createIndexedPath(this, indexCount, indexList);
    }

    /**
     * Logs this node and then, recursively, its whole subtree in pre-order. List nodes also log
     * their count and entry paths.
     */
    public void printToLog() {
        ManagedLog.iTagged(LOG_TAG, LOG_TAG, "path: %s type:%s", this.pathAsString, this.type);
        
        if(isListNode()) {
            ManagedLog.iTagged(LOG_TAG, LOG_TAG, "  is list node:");
            ManagedLog.iTagged(LOG_TAG, LOG_TAG, "    list count path: " + listCountPathOrNull.getPathAsString());
            ManagedLog.iTagged(LOG_TAG, LOG_TAG, "    list entry path: " + listEntryPathOrNull.getPathAsString());
        }
        ManagedLog.iTagged(LOG_TAG, LOG_TAG, "  child count: %d", this.children.size());
        
        for(BasicPath child : this.children) {
            child.printToLog();
        }
    }

    /**
     * Works in two phases. First it descends the cache trie along the first listIndicesToUseCount
     * indices, creating missing trie nodes, and returns the cached path if there is one. Otherwise
     * it builds the chain from the root and stores it. Because the count may be smaller than the
     * array length, callers can pass a larger buffer and use only its prefix.
     */
    public static IndexedPath createIndexedPath(BasicPath originatingBasicPath, int listIndicesToUseCount, int ... listIndicesToUse) throws SettingPathInconsistencyException {
        // A count larger than the array would read past its end.
        if(listIndicesToUseCount > listIndicesToUse.length) {
            throw new RuntimeException();
        }

        CachedIndexedPathNode currentCachedIndexedPathNode = originatingBasicPath.cachedIndexedPaths;
        for(int i = 0; i < listIndicesToUseCount; ++i) {
            Integer currentIndex = listIndicesToUse[i];
            CachedIndexedPathNode subCachedIndexedPathNode = currentCachedIndexedPathNode.subCaches.get(currentIndex);
            // Trie nodes created here stay even if the build below throws; their indexedPath
            // remains null, so the next call with the same indices builds again.
            if(subCachedIndexedPathNode == null) {
                subCachedIndexedPathNode = new CachedIndexedPathNode();
                currentCachedIndexedPathNode.subCaches.put(currentIndex, subCachedIndexedPathNode);
            }

            currentCachedIndexedPathNode = subCachedIndexedPathNode;
        }

        IndexedPath indexedPath = currentCachedIndexedPathNode.indexedPath;
        if(indexedPath == null) {
            // Collects the ancestors root-first by pushing to the front while climbing. For a leaf
            // under a list entry under a root, the list reads root, entry, leaf.
            LinkedList<BasicPath> basicPathStack = new LinkedList<BasicPath>();
            BasicPath rootPath = originatingBasicPath;
            while(rootPath.getParent() != null) {
                basicPathStack.addFirst(rootPath);
                rootPath = rootPath.getParent();
            }
            basicPathStack.addFirst(rootPath);

            IndexedPath lastIndexedPath = null;
            int nextIndexPosition = 0;
            for(BasicPath currentBasicPath : basicPathStack) {
                IndexedPath newIndexedPath;
                // Each list-entry level consumes the next index in order, outermost list first,
                // and other levels use their element text. Example: root, entry, leaf with indices
                // {3} gives root, index 3, leaf, and nextIndexPosition ends at 1. With {} it
                // throws at the entry; with {3, 4} the check after the loop throws.
                if(currentBasicPath.getType().isListEntry()) {
                    if(listIndicesToUseCount <= nextIndexPosition) {
                        throw new SettingPathInconsistencyException(
                                "Not enough provided list inidices for the path to index",
                                originatingBasicPath.getPathAsString()
                        );
                    }

                    int listIndex = listIndicesToUse[nextIndexPosition];
                    ++nextIndexPosition;

                    newIndexedPath = new IndexedPath(currentBasicPath, lastIndexedPath, listIndex);
                }
                else {
                    newIndexedPath = new IndexedPath(currentBasicPath, lastIndexedPath, currentBasicPath.getElementAsString());
                }

                lastIndexedPath = newIndexedPath;
            }

            if(nextIndexPosition < listIndicesToUseCount) {
                // More indices were provided than actually necessary for this path
                throw new SettingPathInconsistencyException(
                        "Too many indices were provided for the specified path", originatingBasicPath.getPathAsString()
                );
            }

            // The last element built belongs to originatingBasicPath itself, and it is cached only
            // after both index checks have passed.
            indexedPath = lastIndexedPath;

            // Add the path to the cache
            currentCachedIndexedPathNode.indexedPath = indexedPath;
        }

        return indexedPath;
    }

    /**
     * Writes into the shared one-slot array. Later overwrites do not affect results already
     * cached, because the cache keys and the built paths take the index values, not the array.
     */
    public static IndexedPath createIndexedPath(BasicPath originatingBasicPath, int listIndex) throws SettingPathInconsistencyException {
        singleEntryIndexList[0] = listIndex;
        return BasicPath.createIndexedPath(originatingBasicPath, 1, singleEntryIndexList);
    }

    public static IndexedPath createIndexedPath(BasicPath originatingBasicPath, int listIndex1, int listIndex2) throws SettingPathInconsistencyException {
        pairEntryIndexList[0] = listIndex1;
        pairEntryIndexList[1] = listIndex2;
        return BasicPath.createIndexedPath(originatingBasicPath, 2, pairEntryIndexList);
    }

    @Override
    public Iterator<BasicPath> iterator() {
        // Pre-order traversal starting at this node. next moves to the first child, or else climbs
        // until some ancestor has a following sibling. The climb does not stop at the starting
        // node, so iterating from an inner node continues into the later siblings of it and of its
        // ancestors until the root is exhausted.
        return new Iterator<BasicPath>() {
            private BasicPath nextPath = BasicPath.this;

            @Override
            public boolean hasNext() {
                return (this.nextPath != null);
            }

            @Override
            public BasicPath next() {
                if(this.nextPath == null) {
                    throw new NoSuchElementException();
                }

                BasicPath next = this.nextPath;

                BasicPath currentPath = this.nextPath;
                if(currentPath.getChildren().isEmpty()) {
                    while(true) {
                        BasicPath parent = currentPath.getParent();
                        if(parent == null) {
                            currentPath = null;
                            break;
                        }

                        List<BasicPath> children = parent.getChildren();
                        // indexOf scans the parent's child list on every step to find the current
                        // node's position.
                        int index = children.indexOf(currentPath);
                        if((children.size() - 1) > index) {
                            currentPath = children.get(index + 1);
                            break;
                        }
                        else {
                            currentPath = parent;
                        }
                    }
                }
                else {
                    currentPath = currentPath.getChildren().get(0);
                }
                this.nextPath = currentPath;

                return next;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public String toString() {
        return this.pathAsString;
    }
}
