/*
 * A row of table example_person with a database-generated id, a name and a phone number that the
 * controller stores through @EncryptParameter. Equality and hashing use only these three fields,
 * because callSuper is false.
 */
package com.lorrato.example;

import com.lorrato.common.db.model.BaseHandlerEntity;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
@Table(name = "example_person")
public class Person extends BaseHandlerEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    private String phone;
}
