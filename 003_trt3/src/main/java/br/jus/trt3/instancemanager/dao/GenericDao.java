/*
 * Generic JDBC create, read, update and delete for entities described by EntidadeMetadata (table
 * name, column list, ID column). Subclasses supply the metadata, map a row to an object and bind
 * parameters; this class builds SELECT, INSERT, UPDATE and DELETE text from the metadata with ?
 * placeholders and passes column names in placeholder order to setPreparedStatement. All DAOs
 * share one static Connection, reassigned from DBConnectionFactory each time a DAO is constructed.
 * SQLExceptions are logged and turned into null, an empty or partial list, or false instead of
 * being thrown.
 */
package br.jus.trt3.instancemanager.dao;

import br.jus.trt3.instancemanager.DBConnectionFactory;
import br.jus.trt3.instancemanager.model.Entidade;
import br.jus.trt3.instancemanager.model.EntidadeMetadata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.tinylog.Logger;

/**
 * Acesso generico ao banco de dados para as entidades.
 *
 */
public abstract class GenericDao<T extends Entidade<?>> {

    /**
     * Static, so one connection is shared by every subclass and instance; each constructor
     * overwrites it.
     */
    private static Connection conn = null;
    
    /**
     * Starts false and nothing here changes it, so logSQL prints nothing.
     */
    private boolean debugSQL = false;


    public abstract EntidadeMetadata getEntidadeMetadata();
    
    
    
    protected abstract T getFromResultSet(ResultSet rs) throws SQLException;
    
    
    protected abstract void setPreparedStatement(PreparedStatement pstmt, List<String> variables, T object) throws SQLException;


    /**
     * Throws RuntimeException when the factory has no connection, so creating any DAO needs the
     * database to be reachable.
     */
    public GenericDao() {
        if (DBConnectionFactory.getInstance().getDBConnection().isPresent()) {
            conn = DBConnectionFactory.getInstance().getDBConnection().get();
        } else {
            Logger.error("FALHA CRÍTICA: Não existe instância de conexão de banco de dados disponível");
            throw new RuntimeException("Não existe instância de conexão de banco de dados disponível");
        }

    }

    /**
     * Acesso ao banco para listar todos os registros.
     */
    public List<T> findAll() {
    	
        // The table name comes from the metadata and is concatenated into the SQL; only values go
        // through placeholders.
        String sql = "SELECT * from " + getEntidadeMetadata().getTableName();
        
        List<T> lista = new ArrayList<T>();
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            logSQL(sql, pstmt);
            // The ResultSet is closed together with its statement when the try-with-resources
            // block ends.
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
            	lista.add(getFromResultSet(rs));
            }
        } catch (SQLException e) {
            // On failure the rows read so far are returned, possibly none.
            Logger.error(e, "Erro ao obter todos os objetos " + getEntidadeMetadata().getTableName());
        }
        return lista;
    }

    /**
     *  Acesso ao banco para listar o registro bao id especificado 
     */
    public T findById(Object id) {
    	
        String sql = "SELECT * from " + getEntidadeMetadata().getTableName() + " WHERE " +
        		getEntidadeMetadata().getID().getCollumName() + " = ?"; 
        
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setObject(1, id);
            logSQL(sql, pstmt);
            ResultSet rs = pstmt.executeQuery();
            // Only the first matching row is mapped; null is returned both for no row and for an
            // error, so callers cannot tell them apart.
            if (rs.next()) {
            	Logger.debug("Objeto tipo {} com ID {} foi encontrado", getEntidadeMetadata().getTableName(), id);
            	return (getFromResultSet(rs));
            }
        } catch (SQLException e) {
            Logger.error(e, "Erro ao obter todos os objetos " + getEntidadeMetadata().getTableName());
        }
        return null;
    }
    

    
    /**
     * Insere ao obje no banco de dados.
     * @param obj
     * @return falso se a gravação falhou
     */
    protected boolean insert(T obj) {

    	// With table t and columns a and b this builds "INSERT INTO t ( a,b )  VALUES (? ,?  )".
    	List<String> collumns = getEntidadeMetadata().getCollumns();
    	
    	StringBuffer buffer = new StringBuffer();
        buffer.append("INSERT INTO ");
        buffer.append(getEntidadeMetadata().getTableName());
        buffer.append(" ( ");
        
        String virgula = "";
        StringBuffer paramsBuffer = new StringBuffer();
    	List<String> variables = new ArrayList<String>();
        
        for (String collumn : collumns) {
            buffer.append(virgula);
        	buffer.append(collumn);
            paramsBuffer.append(virgula);
            paramsBuffer.append("? ");
            virgula=",";
            // variables mirrors the column order, so the subclass binds parameter i to the i-th
            // column.
            variables.add(collumn);
        }
        buffer.append(" ) ");
        buffer.append(" VALUES (");
        buffer.append(paramsBuffer.toString());
        buffer.append(" )");
        
        String sql = buffer.toString();
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
        	setPreparedStatement(pstmt, variables, obj);
            logSQL(sql, pstmt);
            pstmt.execute();
            return true;
        } catch (SQLException e) {
            Logger.error(e, "Erro no insert");
            return false;
        }
    }
    

    /**
     * Insere ou atualiza o objeto no banco de dados.
     * @param obj
     * @return falso se a gravação falhou
     */
    public boolean saveOrUpdate(T obj) {
		// Chooses by a prior lookup; a lookup that fails with an error also returns null and leads
		// to an insert.
		if (findById(obj.getId())!=null) {
	       return update(obj);
		} else {
	       return insert(obj);
		}
    }


    /**
     * Atualiza ao objeto no banco de dados.
     * @param obj
     * @return falso se a gravação falhou
     */
    public boolean update(T obj) {

    	List<String> collumns = getEntidadeMetadata().getCollumns();
    	
    	StringBuffer buffer = new StringBuffer();
        buffer.append("UPDATE ");
        buffer.append(getEntidadeMetadata().getTableName());
        buffer.append(" SET ");
        
        String virgula = "";
    	List<String> variables = new ArrayList<String>();
        
        // With table t, columns a and b and ID column id this builds "UPDATE t SET a = ?,b = ?
        // WHERE id = ?"; the ID column name is appended last to variables so the subclass binds
        // the WHERE placeholder.
        for (String collumn : collumns) {
            buffer.append(virgula);
        	buffer.append(collumn);
        	buffer.append(" = ?");
            virgula=",";
            variables.add(collumn);
        }
   	    buffer.append(" WHERE ");
   	    buffer.append(getEntidadeMetadata().getID().getCollumName());
   	    buffer.append(" = ?");
   	    variables.add(getEntidadeMetadata().getID().getCollumName());
               
        String sql = buffer.toString();
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
        	setPreparedStatement(pstmt, variables, obj);
            logSQL(sql, pstmt);
            pstmt.execute();
            return true;
        } catch (SQLException e) {
            Logger.error(e, "Erro no update");
            return false;
        }
    }
    
    /**
     * Returns true whenever the statement runs, including when no row matched; only an
     * SQLException gives false.
     */
    public boolean delete(Object id) {
    	
    	StringBuffer buffer = new StringBuffer();
        buffer.append("DELETE FROM ");
        buffer.append(getEntidadeMetadata().getTableName());
        buffer.append(" WHERE ");
        buffer.append(getEntidadeMetadata().getID().getCollumName());
        buffer.append(" = ?");
               
        String sql = buffer.toString();
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setObject(1, id);
            logSQL(sql, pstmt);
            pstmt.execute();
            return true;
        } catch (SQLException e) {
            Logger.error(e, "Erro no update");
            return false;
        }    	
    }
    
    /**
     * What pstmt.toString() shows depends on the JDBC driver; any exception from it is ignored.
     */
    private void logSQL(String sql, PreparedStatement pstmt) {
    	if (debugSQL) {
    		Logger.debug("SQL -> " + sql);    		
    		if (pstmt!=null) {
    			try {
    				Logger.debug(pstmt.toString());
    			} catch (Exception ex) {
    				
    			}
    		}
    	}
    }
    

}
