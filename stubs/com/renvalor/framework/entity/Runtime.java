// Stand-in for the maker's shared platform enum com.renvalor.framework.entity.Runtime (not
// available here): the runtimes a GC report can describe.
package com.renvalor.framework.entity;

public enum Runtime {
    JAVA,
    DOT_NET,
    PYTHON
}
