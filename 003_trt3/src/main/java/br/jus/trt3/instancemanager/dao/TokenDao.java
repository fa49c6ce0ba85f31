/*
 * Maps Token rows to objects and back for the generic DAO, using the column names held in a
 * TokenMetadata. getFromResultSet reads the four columns by name. setPreparedStatement binds
 * fields in the order of the column-name list it receives, writing a typed SQL NULL for each
 * absent value.
 */
package br.jus.trt3.instancemanager.dao;

import br.jus.trt3.instancemanager.model.EntidadeMetadata;
import br.jus.trt3.instancemanager.model.Token;
import br.jus.trt3.instancemanager.model.TokenMetadata;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

public class TokenDao extends GenericDao<Token>{
	
	protected TokenMetadata metadata = new TokenMetadata();
	
	@Override
	public EntidadeMetadata getEntidadeMetadata() {
		return metadata;
	}
	
	@Override
	protected Token getFromResultSet(ResultSet rs) throws SQLException {
		Token instance = new Token();
		instance.setId(rs.getString(metadata.ID.getCollumName()));
		instance.setLivre(rs.getBoolean(metadata.LIVRE.getCollumName()));
		instance.setNativeInstanceID(rs.getString(metadata.INSTANCE_ID.getCollumName()));
		instance.setDataHoraAlocacao(rs.getTimestamp(metadata.DATAHORAALOCACAO.getCollumName()));
		return instance;
	}

	@Override
	protected void setPreparedStatement(PreparedStatement pstmt, List<String> variables, Token object) throws SQLException {
		// JDBC parameters are 1-based, and count advances for every name, matched or not, so each
		// position stays aligned with the list.
		int count = 1;
		for (String variable : variables) {
			if (variable.equals(metadata.ID.getCollumName()))					
				pstmt.setString(count, object.getId());

			else if (variable.equals(metadata.LIVRE.getCollumName())){					
				Boolean data = object.isLivre();
				// A null flag is bound as SQL NULL carrying the column's declared JDBC type, here
				// Types.BOOLEAN.
				if (data != null)
					pstmt.setBoolean(count, data);
				else
					pstmt.setNull(count, metadata.LIVRE.getDataType());
			
			} else if (variable.equals(metadata.INSTANCE_ID.getCollumName())){					
				String data = object.getNativeInstanceID();
				if (data != null)
					pstmt.setString(count, data);
				else
					pstmt.setNull(count, metadata.INSTANCE_ID.getDataType());
				
			} else if (variable.equals(metadata.DATAHORAALOCACAO.getCollumName())){					
				Date data = object.getDataHoraAlocacao();
				// The java.util.Date becomes a java.sql.Timestamp through its epoch milliseconds,
				// so the time of day is kept.
				if (data != null)
					pstmt.setTimestamp(count, new Timestamp(data.getTime()));
				else
					pstmt.setNull(count, metadata.DATAHORAALOCACAO.getDataType());
			}
			
			count++;
		}
	}
	
}
