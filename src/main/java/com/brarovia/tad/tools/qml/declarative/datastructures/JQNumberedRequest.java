package com.brarovia.tad.tools.qml.declarative.datastructures;

/**
 * Request data that carries the sequence number of its request
 */
public interface JQNumberedRequest
{

	void setRequestId( int requestId );
}
