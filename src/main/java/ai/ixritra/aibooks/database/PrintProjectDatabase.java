/*
 * Room database type whose abstract accessor supplies the PrintProject DAO.
 */
package ai.ixritra.aibooks.database;

import androidx.room.RoomDatabase;

public abstract class PrintProjectDatabase extends RoomDatabase {
    public abstract PrintProjectDao printProjectsDao();

}
