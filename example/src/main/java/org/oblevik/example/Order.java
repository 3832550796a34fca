/*
 * Order entity whose Jackson, validation, JPA and custom annotations are read into its JSON
 * Schema. It is the master side of a one-to-many link to OrderItem, exposed through the items list
 * and described by the relation named order_items.
 */
package org.oblevik.example;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Data;

import org.oblevik.annotation.DictionaryType;
import org.oblevik.annotation.RelationDesc;
import org.oblevik.annotation.SeniorDto;

/**
 * 订单
 */
@Data
@Table(name = "order")
@SeniorDto(name = "order", relation = @RelationDesc(name = "order_items", description = "订单明细"))
public class Order {

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private Long id;

    /**
     * As the tests show for the same annotations, this yields required true, minLength 6,
     * maxLength 20, mappingName order_no and the description.
     */
    @NotNull
    @Size(min = 6, max = 20)
    @Column(name = "order_no")
    @JsonPropertyDescription("订单编号")
    private String orderNo;

    @Min(1)
    @Max(999)
    private Integer quantity;

    /**
     * BigDecimal is a Number but not an integral wrapper, so jsonType gives it the type number.
     */
    private BigDecimal amount;

    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createdAt;

    @DictionaryType(dictName = "order_status")
    private String status;

    @OneToMany(mappedBy = "order")
    private List<OrderItem> items;

}
