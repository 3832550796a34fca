/*
 * Runs ResourceMetaManager against nested test entities and a controller inside a Spring MVC web
 * context. The tests check property metadata, relations on both sides, CRUD and relation mappings,
 * schema links, caching and the served JSON. Each test builds its own manager from a plain
 * ObjectMapper and the autowired context, so it sees the same request mappings as the controller's
 * manager bean without being that instance. The nested Order, OrderItem and Category classes are
 * the ones passed in, not the example types.
 */
package org.oblevik.jsonmeta;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import lombok.Data;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.oblevik.annotation.DictionaryType;
import org.oblevik.annotation.RelationDesc;
import org.oblevik.annotation.SeniorDto;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * ResourceMetaManager在Spring MVC上下文中的测试
 */
@SpringJUnitWebConfig(ResourceMetaManagerTest.WebConfig.class)
class ResourceMetaManagerTest {

    /**
     * Must match the controller's produces strings exactly, because the expected MappingsMetaObj
     * values compare the produce field.
     */
    private static final String JSON = "application/json;charset=UTF-8";
    private static final String SCHEMA_JSON = "application/schema+json";

    @Autowired
    private WebApplicationContext context;

    private ResourceMetaManager manager;

    /**
     * Rebuilt before every test with the autowired context, so it reads every mapping that
     * WebConfig's controller registers.
     */
    @BeforeEach
    void createManager() {
        manager = new ResourceMetaManager(new ObjectMapper(), context);
    }

    /**
     * The title is the binary class name, ending in ResourceMetaManagerTest$Order. The entity name
     * orderHeader is the table name order_header in camel case, not the SeniorDto name.
     */
    @Test
    void schemaOfAClassCarriesItsAnnotations() {
        JsonSchema schema = manager.fetchJsonSchema(Order.class, null);
        assertThat(schema.getTitle()).isEqualTo(Order.class.getName());
        assertThat(schema.getEntityName()).isEqualTo("orderHeader");
        assertThat(schema.getTableName()).isEqualTo("order");
        assertThat(schema.isSenior()).isTrue();

        Map<String, JsonSchemaProperty> properties = schema.getProperties();
        assertThat(properties).containsOnlyKeys("id", "code", "quantity", "createdAt", "status", "items");
        JsonSchemaProperty id = properties.get("id");
        // Long maps to integer, and READ_ONLY access makes the property readonly without making it
        // required.
        assertThat(id.getType()).isEqualTo("integer");
        assertThat(id.isReadonly()).isTrue();
        assertThat(id.isRequired()).isFalse();
        JsonSchemaProperty code = properties.get("code");
        // Each annotation fills its own field: NotNull gives required, JsonPropertyDescription the
        // description, the Column name the mappingName, Pattern the pattern, and Size the bounds 1
        // and 20.
        assertThat(code.getType()).isEqualTo("string");
        assertThat(code.isRequired()).isTrue();
        assertThat(code.getDescription()).isEqualTo("订单编号");
        assertThat(code.getMappingName()).isEqualTo("order_code");
        assertThat(code.getPattern()).isEqualTo("[A-Z0-9]+");
        assertThat(code.getMinLength()).isEqualTo(1);
        assertThat(code.getMaxLength()).isEqualTo(20);
        assertThat(code.getSortNo()).isEqualTo(1);
        // Primitive int is wrapped before typing; Min and Max become minimum 1 and maximum 99 as
        // Longs.
        assertThat(properties.get("quantity").getMinimum()).isEqualTo(1L);
        assertThat(properties.get("quantity").getMaximum()).isEqualTo(99L);
        // Date is typed string, and the JsonFormat pattern becomes the property's pattern.
        assertThat(properties.get("createdAt").getType()).isEqualTo("string");
        assertThat(properties.get("createdAt").getPattern()).isEqualTo("yyyy-MM-dd");
        assertThat(properties.get("status").getDictName()).isEqualTo("order_status");

        // A list of entities is typed array but still expanded: title and table name come from the
        // element class, and its three fields appear as nested properties.
        JsonSchemaProperty items = properties.get("items");
        assertThat(items.getType()).isEqualTo("array");
        assertThat(items.getTitle()).isEqualTo(OrderItem.class.getName());
        assertThat(items.getTableName()).isEqualTo("order_item");
        assertThat(items.getProperties()).containsOnlyKeys("id", "name", "order");
    }

    /**
     * Expanding Order reaches OrderItem, whose order field points back to Order. Because Order is
     * already being expanded, that field gets only the reference jsonSchema.properties and no
     * nested properties.
     */
    @Test
    void aClassAlreadyOnThePathIsGivenAsReference() {
        JsonSchemaProperty order = manager.fetchJsonSchema(Order.class, null)
                .getProperties().get("items").getProperties().get("order");
        assertThat(order.getType()).isEqualTo("object");
        assertThat(order.getReference()).isEqualTo("jsonSchema.properties");
        assertThat(order.getProperties()).isNull();
    }

    /**
     * Both sides are expected with type one_to_many, slave table order_item and join column
     * order_id. The one-to-many side carries flag true and the many-to-one side false.
     */
    @Test
    void relationsOfBothSides() {
        RelationsMetaObj master = manager.fetchJsonSchema(Order.class, null).getRelations().get("items");
        assertThat(master).isEqualTo(new RelationsMetaObj(true, "one_to_many", "order", "id", "order_item", "order_id"));
        RelationsMetaObj slave = manager.fetchJsonSchema(OrderItem.class, null).getRelations().get("order");
        assertThat(slave).isEqualTo(new RelationsMetaObj(false, "one_to_many", "order_header", "id", "order_item", "order_id"));
        // 自关联：已解析的类以引用给出；未写referencedColumnName时关联主键id
        RelationsMetaObj children = manager.fetchJsonSchema(Category.class, "/categories").getRelations().get("children");
        // Category is on both ends, so both tables are category; parent_id is the join column of
        // the parent field named by mappedBy.
        assertThat(children).isEqualTo(new RelationsMetaObj(true, "one_to_many", "category", "id", "category", "parent_id"));
    }

    /**
     * With base /orders, POST /orders/pages is expected as page and POST /orders as create. GET,
     * PUT and DELETE on /orders/{id} are detail, update and delete, and /orders/import/excel is
     * import_excel.
     */
    @Test
    void crudMappingsOfTheSchemaUrl() {
        Map<String, MappingsMetaObj> mappings = manager.fetchJsonSchema(Order.class, "/orders").getCrudmappings();
        assertThat(mappings).containsOnlyKeys("page", "create", "detail", "update", "delete", "import_excel", "items");
        assertThat(mappings.get("page")).isEqualTo(new MappingsMetaObj("/orders/pages", JSON, "POST", "分页列表"));
        assertThat(mappings.get("create").getUri()).isEqualTo("/orders");
        assertThat(mappings.get("detail")).isEqualTo(new MappingsMetaObj("/orders/{id}", JSON, "GET", "详情"));
        assertThat(mappings.get("update").getMethod()).isEqualTo("PUT");
        assertThat(mappings.get("delete").getMethod()).isEqualTo("DELETE");
        assertThat(mappings.get("import_excel").getUri()).isEqualTo("/orders/import/excel");
        // /orders/items/pages is expected under the relation name items, described as the
        // RelationDesc description 订单明细 followed by " - 分页列表".
        assertThat(mappings.get("items")).isEqualTo(new MappingsMetaObj("/orders/items/pages", JSON, "POST", "订单明细 - 分页列表"));
        // 其他返回类型的接口不计入
        assertThat(manager.covertJsonSchemaMappings("/order_items", null, null)).isEmpty();
    }

    /**
     * The nested /orders/{orderId}/order_items endpoints are expected under the items property,
     * keyed page, detail, update and delete. No create key appears, as no nested create endpoint
     * is mapped.
     */
    @Test
    void relationMappingsOfTheOneToManySide() {
        Map<String, MappingsMetaObj> items = manager.fetchJsonSchema(Order.class, "/orders").getRelationMappings().get("items");
        assertThat(items).containsOnlyKeys("page", "detail", "update", "delete");
        assertThat(items.get("page").getUri()).isEqualTo("/orders/{orderId}/order_items/pages");
        assertThat(items.get("detail").getUri()).isEqualTo("/orders/{orderId}/order_items/{orderItemId}");
    }

    /**
     * items links to /order_items/jsonschema, the endpoint that serves OrderItem's schema.
     * getJsonSchemaLinks("order") returns the order schema endpoint, and it returns null for a
     * name such as customer that has none.
     */
    @Test
    void schemaLinkOfANestedTable() {
        JsonSchema schema = manager.fetchJsonSchema(Order.class, null);
        assertThat(schema.getProperties().get("items").getJsonSchemaLink()).isEqualTo("/order_items/jsonschema");
        assertThat(manager.getJsonSchemaLinks("order")).isEqualTo(new MappingsMetaObj("/orders/jsonschema", SCHEMA_JSON, "GET", "json-schema接口"));
        assertThat(manager.getJsonSchemaLinks("customer")).isNull();
    }

    /**
     * Schemas are cached per class: the second call returns the same instance and, now that a base
     * path is given, fills the crudmappings the first call left null.
     */
    @Test
    void cachedSchemaGetsItsCrudMappingsOnALaterCall() {
        JsonSchema first = manager.fetchJsonSchema(Order.class, null);
        assertThat(first.getCrudmappings()).isNull();
        JsonSchema second = manager.fetchJsonSchema(Order.class, "/orders");
        assertThat(second).isSameAs(first);
        assertThat(second.getCrudmappings()).containsKeys("page", "detail");
    }

    /**
     * Goes through MockMvc and the controller, so Jackson serializes the schema. slaveTable holds
     * order_item, the fifth value of the expected RelationsMetaObj in relationsOfBothSides.
     */
    @Test
    void schemaIsServedAsJson() throws Exception {
        MockMvcBuilders.webAppContextSetup(context).build()
                .perform(get("/orders/jsonschema").accept(SCHEMA_JSON))
                .andExpect(status().isOk())
                .andExpect(content().contentType(SCHEMA_JSON))
                .andExpect(jsonPath("$.title").value(Order.class.getName()))
                .andExpect(jsonPath("$.properties.code.required").value(true))
                .andExpect(jsonPath("$.properties.items.properties.order.reference").value("jsonSchema.properties"))
                .andExpect(jsonPath("$.crudmappings.page.uri").value("/orders/pages"))
                .andExpect(jsonPath("$.relations.items.slaveTable").value("order_item"));
    }

    /**
     * Its table name order_header differs from its SeniorDto name order; the expected entityName
     * matches the table name.
     */
    @Data
    @Table(name = "order_header")
    @SeniorDto(name = "order", relation = @RelationDesc(name = "items", description = "订单明细"))
    static class Order {
        @JsonProperty(access = JsonProperty.Access.READ_ONLY)
        private Long id;
        @NotNull
        @Size(min = 1, max = 20)
        @Pattern(regexp = "[A-Z0-9]+")
        @Column(name = "order_code")
        @JsonPropertyDescription("订单编号")
        private String code;
        @Min(1)
        @Max(99)
        private int quantity;
        @JsonFormat(pattern = "yyyy-MM-dd")
        private Date createdAt;
        @DictionaryType(dictName = "order_status")
        private String status;
        @OneToMany(mappedBy = "order")
        private List<OrderItem> items;
    }

    /**
     * Its order field refers back to Order, forming the cycle that yields a reference instead of a
     * nested schema.
     */
    @Data
    @Table(name = "order_item")
    static class OrderItem {
        private Long id;
        private String name;
        @ManyToOne
        @JoinColumn(name = "order_id", referencedColumnName = "id")
        private Order order;
    }

    /**
     * Refers to itself: children is mapped by parent, and parent's join column names no referenced
     * column.
     */
    @Data
    @Table(name = "category")
    static class Category {
        private Long id;
        @OneToMany(mappedBy = "parent")
        private List<Category> children;
        @ManyToOne
        @JoinColumn(name = "parent_id")
        private Category parent;
        // 只有getter的集合属性
        public List<Category> getSiblings() { return null; }
    }

    /**
     * WebConfig builds this with new, yet Spring still injects the autowired manager, since bean
     * instances returned from factory methods get field injection.
     */
    @RestController
    static class OrderController {
        @Autowired
        private ResourceMetaManager manager;

        @PostMapping(value = "/orders/pages", produces = JSON) public void page() { }
        @PostMapping(value = "/orders", produces = JSON) public void create() { }
        @GetMapping(value = "/orders/{id}", produces = JSON) public void detail() { }
        @PutMapping(value = "/orders/{id}", produces = JSON) public void update() { }
        @DeleteMapping(value = "/orders/{id}", produces = JSON) public void delete() { }
        @PostMapping(value = "/orders/import/excel", consumes = "multipart/form-data") public void importExcel() { }
        @PostMapping(value = "/orders/items/pages", produces = JSON) public void itemPages() { }
        @PostMapping(value = "/orders/{orderId}/order_items/pages", produces = JSON) public void orderItemPage() { }
        @GetMapping(value = "/orders/{orderId}/order_items/{orderItemId}", produces = JSON) public void orderItemDetail() { }
        @PutMapping(value = "/orders/{orderId}/order_items/{orderItemId}", produces = JSON) public void orderItemUpdate() { }
        @DeleteMapping(value = "/orders/{orderId}/order_items/{orderItemId}", produces = JSON) public void orderItemDelete() { }
        /**
         * Produces application/xml, so covertJsonSchemaMappings for /order_items is expected to
         * return nothing.
         */
        @GetMapping(value = "/order_items/{id}", produces = "application/xml") public void orderItemXml() { }

        @GetMapping(value = "/orders/jsonschema", produces = SCHEMA_JSON)
        public JsonSchema orderSchema() {
            return manager.fetchJsonSchema(Order.class, "/orders");
        }

        @GetMapping(value = "/order_items/jsonschema", produces = SCHEMA_JSON)
        public JsonSchema orderItemSchema() {
            return manager.fetchJsonSchema(OrderItem.class, "/order_items");
        }
    }

    /**
     * Minimal MVC context: EnableWebMvc registers the request mappings the manager reads, and
     * three beans are defined: the manager, a plain ObjectMapper and the controller.
     */
    @Configuration
    @EnableWebMvc
    static class WebConfig {
        @Bean
        ResourceMetaManager resourceMetaManager(ObjectMapper objectMapper, ApplicationContext context) {
            return new ResourceMetaManager(objectMapper, context);
        }

        @Bean
        ObjectMapper objectMapper() {
            return new ObjectMapper();
        }

        /**
         * Declared here because this context does no component scanning, so the RestController
         * annotation alone would not register the controller.
         */
        @Bean
        OrderController orderController() {
            return new OrderController();
        }
    }

}
