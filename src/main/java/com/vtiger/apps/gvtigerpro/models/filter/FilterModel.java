/*
 * Describes a query as a record model. Each criterion is held as a field named after its type
 * (WHERE, LIMIT, ORDERBY, SORTBY). Values for placeholders and the fields to select sit in two
 * lists that are created on first use. Builder methods return this so calls can be chained;
 * criteria and the list getters read the results back.
 */
package com.vtiger.apps.gvtigerpro.models.filter;

import com.vtiger.apps.gvtigerpro.models.generic.FieldModel;
import com.vtiger.apps.gvtigerpro.models.generic.RecordModel;

import java.util.ArrayList;
import java.util.List;

public class FilterModel extends RecordModel {
	
	public enum CriteriaType {
		Where,
		SortBy,
		OrderBy,
		Limit
	}
	
	protected List<Object> mCriteriaValues;
	protected List<String> mSelectFields;
	
	public String criteriaNameByType(CriteriaType type) {
		// A null type matches no branch and yields the empty name.
		String criteriaName = "";
		if( type == CriteriaType.Where) {
			criteriaName  = "WHERE";
		}else if( type == CriteriaType.Limit) {
			criteriaName  = "LIMIT";
		}else if( type == CriteriaType.OrderBy) {
			criteriaName  = "ORDERBY";
		}else if( type == CriteriaType.SortBy) {
			criteriaName  = "SORTBY";
		}else if( type == CriteriaType.Limit) {
			criteriaName  = "LIMIT";
		}
		
		return criteriaName;
	}
	
	public FilterModel addCriteria(String criteria, CriteriaType criteriaType) {
		String criteriaName = criteriaNameByType(criteriaType);
		// The criterion text becomes the value of a field whose name is the keyword, so criteria()
		// can find it again by type.
		FieldModel filterField = FieldModel.modelWithName(criteriaName, criteria);
		this.addField(filterField);
		return this;
	}
	
	public String criteria(CriteriaType criteriaType) {
		FieldModel criteriaField = this.field(criteriaNameByType(criteriaType));
		if(criteriaField != null) {
			Object criteriaValue = criteriaField.value(); 
			// Returns null both when no criterion of that type was added and when its value is
			// null.
			if(criteriaValue != null){
				return criteriaValue.toString();
			}
		}
		return null;
	}
	
	public FilterModel addCriteriaValue(Object value) {
		// criteriaValues returns null until the first value is added; values keep their insertion
		// order.
		if(this.mCriteriaValues == null) {
			this.mCriteriaValues = new ArrayList<Object>();
		}
		this.mCriteriaValues.add(value);
		return this;
	}
	
	public List<Object> criteriaValues(){
		return this.mCriteriaValues;
	}
	
	public FilterModel addSelectField(String field) {
		if(this.mSelectFields == null) {
			this.mSelectFields = new ArrayList<String>();
		}
		this.mSelectFields.add(field);
		return this;
	}
	
	public FilterModel addSelectFields(List<String> fields) {
		// A null list adds nothing; duplicates are not filtered out.
		if(fields != null) {
			for(String fieldName : fields) {
				this.addSelectField(fieldName);
			}
		}
		return this;
	}
	
	public List<String> selectFields() {
		return this.mSelectFields;
	}
	
}
