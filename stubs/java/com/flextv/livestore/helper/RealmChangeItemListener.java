// Stands in for the host app (com.flextv.livestore): told when a stored item changes.
package com.flextv.livestore.helper;

public interface RealmChangeItemListener {
    void onItemChanged();
}
