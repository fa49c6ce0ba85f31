/*
 * Maps configuration key/value pairs to and from their table; GenericDao builds the SQL and passes
 * the column names in placeholder order to setPreparedStatement.
 */
package br.jus.trt3.instancemanager.dao;

import br.jus.trt3.instancemanager.model.Configuration;
import br.jus.trt3.instancemanager.model.ConfigurationMetadata;
import br.jus.trt3.instancemanager.model.EntidadeMetadata;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class ConfigurationDao extends GenericDao<Configuration> {

	
	
    protected ConfigurationMetadata metadata = new ConfigurationMetadata();
	
	@Override
	public EntidadeMetadata getEntidadeMetadata() {
		return metadata;
	}

	@Override
	protected Configuration getFromResultSet(ResultSet rs) throws SQLException {
		Configuration config = new Configuration();
		// Both columns are read by the names the metadata gives.
		config.setChave(rs.getString(metadata.CHAVE.getCollumName()));
		config.setValor(rs.getString(metadata.VALOR.getCollumName()));
		return config;
	}

	@Override
	protected void setPreparedStatement(PreparedStatement pstmt, List<String> variables, Configuration object)
			throws SQLException {
		
		// count is the 1-based JDBC parameter index and advances once per entry in variables, so
		// indexes follow the order GenericDao built the placeholders in; in update the list ends
		// with the ID column name, whose branch binds the WHERE placeholder.
		int count = 1;
		
		for (var variable:variables) {
            
            if (variable.equals(metadata.CHAVE.getCollumName())) {
                pstmt.setString(count, object.getChave());
            }
            else if (variable.equals(metadata.VALOR.getCollumName())) {
            	String valor = object.getValor();
            	if (valor!=null) {
                    pstmt.setString(count, valor);            		
            	}
            	else {
                    // A missing value is stored as SQL NULL typed VARCHAR.
                    pstmt.setNull(count, java.sql.Types.VARCHAR);            		            		
            	}
            }
            count++;
		}		
	}
	


	
	
}
