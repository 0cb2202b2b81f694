package com.brarovia.tad.tools.qml.declarative.datastructures;

/**
 * Marks request data that takes no sequence number
 */
public interface JQDummyRequest
{
}
