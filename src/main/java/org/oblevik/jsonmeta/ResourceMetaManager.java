/*
 * Builds JSON-schema-style metadata for a Java bean class. It reads Jackson's property list and,
 * on each member and class, the JPA, bean-validation and project annotations (@Table, @SeniorDto,
 * @DictionaryType, @JoinColumn and the relation annotations). fetchJsonSchema serves a cached
 * schema or calls createJsonSchema. createJsonSchema recursively converts the properties, derives
 * relations from them and, when a URL is given, builds CRUD and relation mappings through
 * CrudMappingsMetadata. While one class is converted, the objRefs map records a dotted reference
 * path for each nested class, so that class is expanded once and later uses only point to it. The
 * two caches are plain HashMaps shared by all calls on the instance.
 */
package org.oblevik.jsonmeta;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;
import com.fasterxml.jackson.databind.util.Annotations;
import com.google.common.base.CaseFormat;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import org.apache.commons.lang3.StringUtils;
import org.oblevik.annotation.DictionaryType;
import org.oblevik.annotation.RelationDesc;
import org.oblevik.annotation.SeniorDto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class ResourceMetaManager {
	private static final Logger log = LoggerFactory.getLogger(ResourceMetaManager.class);
	private ObjectMapper objectMapper;
	private ApplicationContext context;
	/**
	 * createJsonSchema fills this under getTitle(). fetchJsonSchema and covertJsonSchemaProperties
	 * read it by class name.
	 */
	private Map<String,JsonSchema> schemaCache=Maps.newHashMap();
	/**
	 * getJsonSchemaLinks checks this by table name before it builds a JsonschemaMappingsMetadata.
	 */
	private Map<String,MappingsMetaObj> schemalinkCache=Maps.newHashMap();
	private static final String RELATION_TYPE_ONE_TO_ONE="one_to_one";
	private static final String RELATION_TYPE_ONE_TO_MANY="one_to_many";
	public ResourceMetaManager(ObjectMapper objectMapper,ApplicationContext context){
		this.objectMapper=objectMapper;
		this.context=context;
	}
	/**
	 * A cache hit is returned as is, except that CRUD mappings are added in place when the cached
	 * schema has none and a non-blank URL is given. Relation mappings are not added on this path.
	 */
	public JsonSchema fetchJsonSchema(Class<?> type,String schemaurl){
		JsonSchema jsonschema = schemaCache.get(type.getName());
		if(null!=jsonschema){
			if(jsonschema.getCrudmappings()==null&&StringUtils.isNotBlank(schemaurl)){
				//缓存中没有CRUD路径时补充
				Map<String, MappingsMetaObj> crudmappings=covertJsonSchemaMappings(schemaurl,null,jsonschema.getRelationDesc());
				if(null!=crudmappings){
					log.debug("添加CRUD路径");
					jsonschema.setCrudmappings(crudmappings);
				}
			}
			return jsonschema;
		}
		else{
			log.debug("构建json schema");
			return createJsonSchema(type,schemaurl);
		}
		
	}
	
	/**
	 * 创建JsonSchema
	 * @param type
	 * @param schemaurl
	 * @return
	 */
	public JsonSchema createJsonSchema(Class<?> type,String schemaurl){
		Map<String, String> objRefs=Maps.newHashMap();
		// Nested classes get paths that extend this one, such as
		// jsonSchema.properties.dept.properties. getReferenceProperties walks that form.
		String rootRef="jsonSchema".concat(".properties");
		// The root class is registered first, so a property that refers back to it becomes a
		// reference to the root and is not expanded again.
		objRefs.put(type.getName(), rootRef);
		ObjectMetadata objectmeta = new ObjectMetadata(objectMapper,type);
		BeanDescription description = objectmeta.getDescription();
		Annotations anns = description.getClassAnnotations();
	    String entityName=null;
	    String tableName=null;
	    boolean isSenior=false;
	    Map<String, String> relationDesc=null;
	    if(null!=anns){
	    	//获取表名
	    	 Table tableAnn=anns.get(Table.class);
	    	 if(null!=tableAnn){
	    		 // For example, @Table(name="SYS_USER") gives the entityName "sysUser", while
	    		 // tableName keeps "SYS_USER".
	    		 entityName=CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, tableAnn.name().toLowerCase());
	    		 tableName=tableAnn.name();
	    	 }
	    	 //获取SeniorDto注解
	    	 SeniorDto seniorDtoAnn=anns.get(SeniorDto.class);
	    	 if(null!=seniorDtoAnn){
	    		 isSenior=true;
	    		 // The @SeniorDto name replaces any @Table name as the table name, but entityName
	    		 // still comes only from @Table.
	    		 tableName=seniorDtoAnn.name();
	    		 if(null!=seniorDtoAnn.relation()&&seniorDtoAnn.relation().length>0){
	    			 relationDesc=Maps.newHashMap();
	    			 for(RelationDesc relationdesc:seniorDtoAnn.relation()){
	    				 relationDesc.put(relationdesc.name(), relationdesc.description());
	    			 }
	    		 }
	    	 }
	    }
		// Properties must be built before relations, because covertJsonSchemaRelations reads them
		// from the schema.
		JsonSchema jsonschema= new JsonSchema(type.getName(),entityName,tableName,covertJsonSchemaProperties(objectmeta,objRefs,type,rootRef));
		jsonschema.setSenior(isSenior);
		jsonschema.setRelationDesc(relationDesc);
		// relationDesc is set on the schema before the relations are derived.
		Map<String, RelationsMetaObj> relations = covertJsonSchemaRelations(jsonschema);
		jsonschema.setRelations(relations);
		if(StringUtils.isNotEmpty(schemaurl)){
				jsonschema.setCrudmappings(covertJsonSchemaMappings(schemaurl,null,relationDesc));
				//关联映射
				Map<String, Map<String, MappingsMetaObj>> relationMappings= Maps.newHashMap();
				for(Map.Entry<String, RelationsMetaObj> relationMapping:relations.entrySet()){
					if(relationMapping.getValue().isMaster()){
						String relationMasterEntity = CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL,relationMapping.getValue().getMasterTable().toLowerCase());
						String relationMasterAttrCap = CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL,relationMapping.getValue().getMasterColumn().toLowerCase());
						String relationSlaveEntity = CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL,relationMapping.getValue().getSlaveTable().toLowerCase());
						// Traced example: with schemaurl "/api/users", master SYS_USER, master
						// column ID and slave SYS_ROLE, this gives
						// "/api/users/\{sysUserId\}/sys_role". The braces are backslash-escaped
						// inside the URL pattern.
						String relationUrl=schemaurl.concat("/\\{").concat(relationMasterEntity).concat(relationMasterAttrCap).concat("\\}").concat("/").concat(relationMapping.getValue().getSlaveTable().toLowerCase());
						String specialPattern="";
						// For any relation that is not one-to-one, an "s" is appended
						// (…/sys_roles), and the extra pattern "/\{sysRoleId\}" is passed on for
						// the single-item paths.
						if(!RELATION_TYPE_ONE_TO_ONE.equals(relationMapping.getValue().getRelation())){//如果是one_to_many的级联
							relationUrl=relationUrl.concat("s");
							specialPattern="/\\{".concat(relationSlaveEntity).concat("Id\\}");
						}
						relationMappings.put(relationMapping.getKey(), covertJsonSchemaMappings(relationUrl,specialPattern,relationDesc));
					}
				}
				jsonschema.setRelationMappings(relationMappings);
		}	
		// The schema is cached only after its mappings are set, so later
		// covertJsonSchemaProperties calls that hit it reuse its properties.
		schemaCache.put(jsonschema.getTitle(), jsonschema);
		return jsonschema;
	}
	
	/**
	 * 转换jsonschema的资源访问路径
	 * @param schemaurl
	 * @return
	 */
	public Map<String, MappingsMetaObj> covertJsonSchemaMappings(String schemaurl,String specialPattern,Map<String,String> relationDesc){
		CrudMappingsMetadata crudmetadata = new CrudMappingsMetadata(context,schemaurl,specialPattern,relationDesc);
		return crudmetadata.getCrudmappings();
	}
	
	/**
	 * 获取表对应的jsonschema链接
	 * @param tableName
	 * @return
	 */
	public MappingsMetaObj getJsonSchemaLinks(String tableName){
		MappingsMetaObj link=null;
		if(StringUtils.isNotBlank(tableName)){
			if(null!=schemalinkCache.get(tableName)){
				link=schemalinkCache.get(tableName);
			}
			else{
				JsonschemaMappingsMetadata linkmappingsmetadata = new JsonschemaMappingsMetadata(context,tableName);
				link=linkmappingsmetadata.getSchemamappings();
			}
		}
		return link;
	}
	
	/**
	 * 解析JsonSchema关联关系
	 * @param jsonschema
	 * @return
	 */
	public Map<String, RelationsMetaObj> covertJsonSchemaRelations(JsonSchema jsonschema){
		Map<String, Map<String, JsonSchemaProperty>> refProperties=Maps.newHashMap();
		refProperties.put(jsonschema.getTitle(), jsonschema.getProperties());
		for(JsonSchemaProperty property:jsonschema.getProperties().values()){
			// With a single argument, isNoneBlank behaves like isNotBlank.
			if(StringUtils.isNoneBlank(property.getTitle())){
				refProperties.put(property.getTitle(), property.getProperties());
			}
		}
		Map<String, RelationsMetaObj> relations=Maps.newHashMap();
		for(Map.Entry<String, JsonSchemaProperty> property:jsonschema.getProperties().entrySet()){
			if(StringUtils.isNotBlank(property.getValue().getRelationType())){
				RelationsMetaObj relation=new RelationsMetaObj();
				relation.setRelation(property.getValue().getRelationType());
				//父表
				if(StringUtils.isNotBlank(property.getValue().getRelationMappedAttr())){
					relation.setMaster(true);
					relation.setMasterTable(jsonschema.getTableName());
					relation.setSlaveTable(property.getValue().getTableName());
					//需获取主键、外键信息
					String refTitle;
					if(StringUtils.isNotBlank(property.getValue().getTitle())){
						refTitle=property.getValue().getTitle();
					}
					else{
						// A property that only refers to an already expanded class has no title,
						// so its property map is found by walking its reference path.
						refTitle= property.getValue().getReference();
						refProperties.put(refTitle, getReferenceProperties(jsonschema.getProperties(),refTitle));
					}
					Map<String, JsonSchemaProperty> refClasses = refProperties.get(refTitle);
					if(null!=refClasses){
						JsonSchemaProperty refproperty = refClasses.get(property.getValue().getRelationMappedAttr());
						if(null!=refproperty){
							relation.setMasterColumn(refproperty.getRelationMasterColumn());
							relation.setSlaveColumn(refproperty.getRelationSlaveColumn());
						}
					}
				}
				else{
					relation.setMaster(false);
					relation.setMasterColumn(property.getValue().getRelationMasterColumn());
					relation.setSlaveColumn(property.getValue().getRelationSlaveColumn());
					relation.setSlaveTable(jsonschema.getTableName());
					relation.setMasterTable(property.getValue().getTableName());
				}
				// Relations are keyed by the property's name.
				relations.put(property.getValue().getName(), relation);
			}
		}
		return relations;
	}
	
	/**
	 * 按引用路径获取已解析对象的属性
	 * @param properties
	 * @param reference
	 * @return
	 */
	private Map<String, JsonSchemaProperty> getReferenceProperties(Map<String, JsonSchemaProperty> properties,String reference){
		// Example: "jsonSchema.properties.dept.properties" splits into four parts. At i=2 it
		// descends into dept, and the loop ends at i=4. The root path "jsonSchema.properties"
		// returns the given map unchanged, and a segment that does not match yields null.
		String[] names=reference.split("\\.");
		//路径形如jsonSchema.properties.属性名.properties
		for(int i=2;i<names.length&&null!=properties;i+=2){
			JsonSchemaProperty property=properties.get(names[i]);
			properties=null!=property?property.getProperties():null;
		}
		return properties;
	}
	
	/**
	 * 递归转换类为jsonschema
	 * @param objectmeta
	 * @param type
	 * @param parentRef
	 * @return
	 */
	public Map<String, JsonSchemaProperty> covertJsonSchemaProperties(ObjectMetadata objectmeta,Map<String, String> objRefs,Class<?> type,String parentRef){
		Map<String, JsonSchemaProperty> properties=Maps.newHashMap();
		// Counts in the order in which objectmeta yields the properties. Each property gets its
		// position.
		int sortNo=0;
		for (BeanPropertyDefinition definition:objectmeta){
			AnnotatedMember primaryMember = definition.getPrimaryMember();
			boolean readonly=false;
			JsonProperty jsonProperty = primaryMember.getAnnotation(JsonProperty.class);
			// Only READ_ONLY access marks a property read-only. WRITE_ONLY and the other access
			// values leave it editable.
			if(null!=jsonProperty&&jsonProperty.access().equals(JsonProperty.Access.READ_ONLY)){
				readonly=true;
			}
			boolean isRequired=false;
			NotNull notnull = primaryMember.getAnnotation(NotNull.class);
			if(null!=notnull){
				isRequired=true;
			}
			JsonSchemaProperty schemaProperty = new JsonSchemaProperty(definition.getName(),isRequired,readonly,primaryMember);
			//属性描述
			JsonPropertyDescription description = primaryMember.getAnnotation(JsonPropertyDescription.class);
			if(null!=description){
				schemaProperty.setDescription(description.value());
			}
			//映射字段名称
			Column column = primaryMember.getAnnotation(Column.class);
			if(null!=column){
				schemaProperty.setMappingName(column.name());
			}
			properties.put(definition.getName(), schemaProperty);
			//json格式化为string
			JsonFormat jsonformat = primaryMember.getAnnotation(JsonFormat.class);
			if(null!=jsonformat){
				// When @Pattern is also present, its regexp is set later and replaces this format
				// pattern.
				schemaProperty.setPattern(jsonformat.pattern());
			}
			properties.put(definition.getName(), schemaProperty);
			
			//字段长度
			Size size = primaryMember.getAnnotation(Size.class);
			if(null!=size){
				schemaProperty.setMaxLength(size.max());
				schemaProperty.setMinLength(size.min());
			}
			//正则
			Pattern pattern = primaryMember.getAnnotation(Pattern.class);
			if(null!=pattern){
				schemaProperty.setPattern(pattern.regexp());
			}
			//最大值验证
			Max max = primaryMember.getAnnotation(Max.class);
			if(null!=max){
				schemaProperty.setMaximum(max.value());
			}
			//最小值验证
			Min min = primaryMember.getAnnotation(Min.class);
			if(null!=min){
				schemaProperty.setMinimum(min.value());
			}
			//字典类型
			DictionaryType dictionaryType = primaryMember.getAnnotation(DictionaryType.class);
			if(null!=dictionaryType){
				schemaProperty.setDictName(dictionaryType.dictName());
			}
			//1对1关联关系
			OneToOne onetooneRela = primaryMember.getAnnotation(OneToOne.class);
			if(null!=onetooneRela){
				if(StringUtils.isNotBlank(onetooneRela.mappedBy())){
					schemaProperty.setRelationMappedAttr(onetooneRela.mappedBy());
				}
				// With mappedBy this property is the inverse side. Without it,
				// covertJsonSchemaRelations treats the property as holding the join column.
				schemaProperty.setRelationType(RELATION_TYPE_ONE_TO_ONE);
			}
			//1对多关联关系
			OneToMany onetoManyRela = primaryMember.getAnnotation(OneToMany.class);
			if(null!=onetoManyRela){
				if(StringUtils.isNotBlank(onetoManyRela.mappedBy())){
					schemaProperty.setRelationMappedAttr(onetoManyRela.mappedBy());
				}
				schemaProperty.setRelationType(RELATION_TYPE_ONE_TO_MANY);
			}
			//多对1关联关系
			ManyToOne manytooneRela = primaryMember.getAnnotation(ManyToOne.class);
			if(null!=manytooneRela){
				// No mappedBy is recorded here, so a many-to-one property is always treated as the
				// side that holds the join column.
				schemaProperty.setRelationType(RELATION_TYPE_ONE_TO_MANY);
			}
			//关联列
			JoinColumn joincolumn = primaryMember.getAnnotation(JoinColumn.class);
			// The join column's name is the foreign key on the slave side. referencedColumnName is
			// the master column and falls back to "id" when blank.
			if(null!=joincolumn){
				if(StringUtils.isNotBlank(joincolumn.name())){
					schemaProperty.setRelationSlaveColumn(joincolumn.name());
				}
				if(StringUtils.isNotBlank(joincolumn.referencedColumnName())){
					schemaProperty.setRelationMasterColumn(joincolumn.referencedColumnName());
				}
				else{
					//未指定时默认关联主键id
					schemaProperty.setRelationMasterColumn("id");
				}
			}
			//对象属性
			if("array".equals(schemaProperty.getType())||"object".equals(schemaProperty.getType())){
				Class<?> refRawType;
				if("object".equals(schemaProperty.getType())){
					refRawType=schemaProperty.getRawType();
				}
				else{
					// For arrays and collections, the element class is expanded. It is null for
					// other array-typed members, which skips the nested handling.
					refRawType=getParameterizedRawClass(definition);
				}
				//关联对象参数化
				if(null!=refRawType){
					ObjectMetadata refobjectmeta = new ObjectMetadata(objectMapper,refRawType);
					BeanDescription refdescription = refobjectmeta.getDescription();
					Annotations anns = refdescription.getClassAnnotations();
					String tableName=null;
				    if(null!=anns){
				    	Table tableAnn=anns.get(Table.class);
				    	if(null!=tableAnn){
				    		tableName=tableAnn.name();
				    		// With no @Table, tableName stays null, and the link lookup below
				    		// returns null.
				    		schemaProperty.setTableName(tableName);
				    	}
				    }
					//防止循环依赖,判断是否已做过解析
					if(null!=objRefs.get(refRawType.getName())){
						schemaProperty.setReference(objRefs.get(refRawType.getName()));
					}
					else{
						String newParentRef=parentRef.concat(".").concat(definition.getName()).concat(".properties");
						objRefs.put(refRawType.getName(), newParentRef);
						//从缓存里拿数据
						Map<String, JsonSchemaProperty> refproperties;
						// A schema already cached for the nested class supplies its properties, so
						// they are not rebuilt. Its relations and mappings are not used here.
						JsonSchema jsonschema = schemaCache.get(refRawType.getName());
						if(null!=jsonschema){
							refproperties=jsonschema.getProperties();
						}
						else{
							refproperties=covertJsonSchemaProperties(refobjectmeta,objRefs,refRawType,newParentRef);
						}
						// The title is set only on expanded properties. covertJsonSchemaRelations
						// uses this to tell expanded properties from reference-only ones.
						schemaProperty.setTitle(refRawType.getName());
						schemaProperty.setProperties(refproperties);
					}
					//关联外键映射
					MappingsMetaObj jsonlink = getJsonSchemaLinks(tableName);
					if(null!=jsonlink&&StringUtils.isNotBlank(jsonlink.getUri())){
						schemaProperty.setJsonSchemaLink(jsonlink.getUri());
					}
				}
			}
			//排序号
			schemaProperty.setSortNo(sortNo);
			properties.put(definition.getName(), schemaProperty);
			sortNo++;
		}
		return properties;
	}
	
	/**
	 * 解析JavaType参
	 * @param definition
	 * @return
	 */
	private Class<?> getParameterizedRawClass(BeanPropertyDefinition definition) {
        // Arrays yield their component type. Iterable, or any Collection subtype, yields its first
        // type argument, so List<Role> gives Role. Other types yield null.
        Class<?> type = definition.getPrimaryMember().getRawType();
        //如果是数组
        if (type.isArray()) {
            return type.getComponentType();
        }
        if ((Iterable.class.equals(type)
                || Collection.class.isAssignableFrom(type))) {
        	JavaType ptype=definition.getPrimaryMember().getType();
        	return ptype.containedType(0).getRawClass();
        }
        else {
            return null;
        }
    }
	
}
