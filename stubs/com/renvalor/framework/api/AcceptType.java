// Stand-in for the maker's shared platform enum com.renvalor.framework.api.AcceptType (not
// available here): the response format an API caller asked for.
package com.renvalor.framework.api;

public enum AcceptType {
    JSON
}
