/*
 * Defines a store of items that is loaded once, then read by string id.
 */
package velledor.lbs.sdk.datastore;

import java.util.List;

public interface ReadOnlyRepository<T> {
    void initiate();
    T getById(String id);
    List<T> getAll();
}
