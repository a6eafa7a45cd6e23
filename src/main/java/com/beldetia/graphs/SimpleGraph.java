/*
 * Read-only view of a graph: whether it is directed, its vertices, and its edges carrying content.
 */
package com.beldetia.graphs;

import java.util.Collection;

public interface SimpleGraph<V, EC>
{

	public static interface Edge<V, EC>
	{
		V getOrigin();

		V getDestination();

		EC getContent();
	}

	boolean isDirected();

	Collection<V> getVertices();

	Collection<Edge<V, EC>> getEdges();
}
