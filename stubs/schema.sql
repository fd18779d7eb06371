-- Stand-in for the sync server's system tables and functions that the
-- notifier uses, in PostgreSQL.
create table if not exists ml_property (
    component_name    varchar(128) not null,
    property_set_name varchar(128) not null,
    property_name     varchar(128) not null,
    property_value    text,
    primary key (component_name, property_set_name, property_name)
);

create table if not exists ml_device (
    device_name       varchar(255) primary key,
    device_type       varchar(255),
    listener_protocol integer not null default 0,
    info              varchar(255),
    ignore_tracking   char(1) not null default 'n',
    source            varchar(255)
);

create table if not exists ml_device_address (
    device_name     varchar(255) not null references ml_device,
    medium          varchar(255) not null,
    address         varchar(255) not null,
    active          char(1) not null default 'y',
    last_modified   timestamp not null default now(),
    ignore_tracking char(1) not null default 'n',
    source          varchar(255),
    primary key (device_name, medium)
);

create table if not exists ml_listening (
    name            varchar(255) primary key,
    device_name     varchar(255) not null references ml_device,
    listening       char(1) not null default 'y',
    ignore_tracking char(1) not null default 'n',
    source          varchar(255)
);

create table if not exists ml_sis_sync_state (
    remote_id        varchar(128) not null,
    subscription_id  varchar(128) not null,
    publication_name varchar(128) not null,
    user_name        varchar(128) not null,
    last_upload      timestamp not null,
    last_download    timestamp not null,
    primary key (remote_id, subscription_id)
);

create table if not exists ml_script_version (
    version_id integer primary key,
    name       varchar(128) not null unique
);

create table if not exists ml_table (
    table_id integer primary key,
    name     varchar(128) not null unique
);

create table if not exists ml_script (
    script_id integer primary key,
    script    text not null
);

create table if not exists ml_table_script (
    version_id integer not null references ml_script_version,
    table_id   integer not null references ml_table,
    event      varchar(128) not null,
    script_id  integer not null references ml_script,
    primary key (version_id, table_id, event)
);

create or replace function ml_set_device(p_device_name varchar, p_device_type varchar,
    p_listener_protocol integer, p_info varchar, p_ignore_tracking varchar, p_source varchar)
returns void language sql as $$
    insert into ml_device values (p_device_name, p_device_type, p_listener_protocol, p_info,
                                  p_ignore_tracking, p_source)
    on conflict (device_name) do update set device_type = excluded.device_type,
        listener_protocol = excluded.listener_protocol, info = excluded.info,
        ignore_tracking = excluded.ignore_tracking, source = excluded.source;
$$;

create or replace function ml_set_device_address(p_device_name varchar, p_medium varchar,
    p_address varchar, p_active varchar, p_ignore_tracking varchar, p_source varchar)
returns void language sql as $$
    insert into ml_device_address values (p_device_name, p_medium, p_address, p_active, now(),
                                          p_ignore_tracking, p_source)
    on conflict (device_name, medium) do update set address = excluded.address,
        active = excluded.active, last_modified = now(),
        ignore_tracking = excluded.ignore_tracking, source = excluded.source;
$$;

create or replace function ml_set_listening(p_name varchar, p_device_name varchar,
    p_listening varchar, p_ignore_tracking varchar, p_source varchar)
returns void language sql as $$
    insert into ml_listening values (p_name, p_device_name, p_listening, p_ignore_tracking, p_source)
    on conflict (name) do update set device_name = excluded.device_name,
        listening = excluded.listening, ignore_tracking = excluded.ignore_tracking,
        source = excluded.source;
$$;
