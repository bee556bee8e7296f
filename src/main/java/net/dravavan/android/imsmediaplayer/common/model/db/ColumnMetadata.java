package net.dravavan.android.imsmediaplayer.common.model.db;

/**
 * A table column: its position, its name and its SQLite type declaration.
 */
public interface ColumnMetadata {

    int getIndex();

    String getName();

    String getType();
}
