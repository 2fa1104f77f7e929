package bi
