/*
 * Room data access for the printproject table: reads all rows, single rows by id or an external
 * id, and rows for one state, plus insert, update and delete.
 */
package ai.ixritra.aibooks.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface PrintProjectDao {
    @Query("SELECT * FROM printproject")
    List<PrintProject> getAll();

    @Query("SELECT * FROM printproject WHERE id = :id")
    PrintProject getProjectById(long id);

    /**
     * Returns one project; when no row matches Room returns null, and when several match only one
     * is returned.
     */
    @Query("SELECT * FROM printproject WHERE ixritra_id = :ixritraId")
    PrintProject getProjectByIxritraId(String ixritraId);

    @Query("SELECT * FROM printproject WHERE gpsbook_id = :gpsbookId")
    PrintProject getProjectByGPSBookId(String gpsbookId);

    /**
     * The state parameter is bound as its ordinal through Converters.
     */
    @Query("SELECT * FROM printproject WHERE state = :state")
    List<PrintProject> getProjectsForState(PrintProject.State state);

    @Insert
    void insertAll(PrintProject... projects);

    /**
     * Returns the row id Room assigned, which the caller can set back on the project.
     */
    @Insert
    long insert(PrintProject project);

    /**
     * Rows are matched by primary key, so the project must already have its id.
     */
    @Update
    void update(PrintProject project);

    @Delete
    void delete(PrintProject project);
}
